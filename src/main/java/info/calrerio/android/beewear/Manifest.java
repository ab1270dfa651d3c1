package info.calrerio.android.beewear;

/**
 * Class for accessing app manifest
 */
public  final class Manifest {

    /**
     * Permission names for this package, exposed as string constants.
     */
    public static final class permission {

        public static final String C2D_MESSAGE = "info.calrerio.android.beewear.permission.C2D_MESSAGE";

    }


}
