// Stand-in for the ad service's banner sizes; the ad service is not rebuilt.
package com.mivorio.dev442089.app465876;

public class AdSizes {

	public enum BannerSize {
		CONTENT
	}
}
