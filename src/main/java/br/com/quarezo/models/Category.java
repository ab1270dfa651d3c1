package br.com.quarezo.models;

/**
 * A venue category; its icon URL is prefix + size + suffix.
 */
public class Category {
	private String name;
	private Icon icon;

	public String getName() {
		return name;
	}

	public Icon getIcon() {
		return icon;
	}

	public static class Icon {
		private String prefix;
		private String suffix;

		public String getPrefix() {
			return prefix;
		}

		public String getSuffix() {
			return suffix;
		}
	}
}
