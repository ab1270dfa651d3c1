package br.com.quarezo.models;

/**
 * A photo; its URL is prefix + size + suffix.
 */
public class PhotoItem {
	private String prefix;
	private String suffix;

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}
}
