package com.mivorio.dev442089.app465876;

/**
 * Attribute sets that views read, taken from the generated R.
 */
public class Styleables {
	public static class SlidingPanelStyleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
