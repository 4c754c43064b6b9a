// Stand-in for the EasyMovieTexture video-player plugin (outside code): only the registry of
// downloaded videos that MainActivity fills, keyed by the URL's hash.
package com.EasyMovieTexture;

import java.util.HashMap;
import java.util.Map;

public class EasyMovieTexture {
	public static class DownloadedFile {
		public static Map<String, String> downloadedFiles = new HashMap<String, String>();
	}
}
