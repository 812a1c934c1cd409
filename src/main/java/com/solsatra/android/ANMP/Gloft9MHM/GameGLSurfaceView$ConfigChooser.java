/*
 * Picks an EGL configuration for a GLSurfaceView by asking EGL for all configs that match one of
 * two fixed specs and scoring them against the sizes given to the constructor. GLGame.d ties the
 * two steps together: chooseConfig reads it to pick the spec, and selectConfig writes it according
 * to the kind of config that won, so the spec used on a later call follows the last choice. The
 * result is the lowest-scoring config, or null if none passes the depth and stencil tests.
 */
package com.solsatra.android.ANMP.Gloft9MHM;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class GameGLSurfaceView$ConfigChooser implements GLSurfaceView.EGLConfigChooser {
	/**
	 * Declared before the two specs so that their initializers read the ES2 bit rather than 0.
	 */
	private static int rendererType = EGL14.EGL_OPENGL_ES2_BIT;
	/**
	 * Both specs ask for at least 4 bits per colour channel and ES2 rendering, and this one also
	 * carries the 12514/12515 attribute pair.
	 */
	private static int[] configSpecWithDepth = {EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
	                                            12514, 12515, EGL10.EGL_RENDERABLE_TYPE, rendererType, EGL10.EGL_NONE};
	private static int[] configSpecNoDepth = {EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
	                                          EGL10.EGL_RENDERABLE_TYPE, rendererType, EGL10.EGL_NONE};
	/**
	 * One-element buffer reused by every attribute query of this instance.
	 */
	private int[] valueBuffer = new int[1];
	private int redSize;
	private int greenSize;
	private int blueSize;
	private int alphaSize;
	private int depthSize;
	private int stencilSize;
	private int colorType;

	public GameGLSurfaceView$ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
		this.redSize = red;
		this.greenSize = green;
		this.blueSize = blue;
		this.alphaSize = alpha;
		this.depthSize = depth;
		this.stencilSize = stencil;
		// Fixed target for attribute 12514, which is scored only for configs with 16-bit depth.
		this.colorType = 12515;
	}

	/**
	 * A failed query reads as 0, whatever defaultValue is, which the depth checks reject.
	 */
	private int getConfigAttrib(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig eGLConfig, int attribute, int defaultValue) {
		if (egl10.eglGetConfigAttrib(eGLDisplay, eGLConfig, attribute, this.valueBuffer)) {
			return this.valueBuffer[0];
		}
		return 0;
	}

	private EGLConfig selectConfig(EGL10 egl10, EGLDisplay eGLDisplay,
	                               EGLConfig[] eGLConfigArr) {
		Log.d("Solsatra", "[Surface] We are choosing the best configuration..............");
		// Starting at 1000 means a config scoring 1000 or more is never picked.
		int bestDistance = 1000;
		EGLConfig bestConfig = null;
		int depth = 0;
		// Configs with depth below 16, or with less stencil than requested, are skipped.
		for (EGLConfig eGLConfig : eGLConfigArr) {
			depth = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_DEPTH_SIZE, 0);
			int stencil = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_STENCIL_SIZE, 0);
			if (depth == 16) {
				int colorType = getConfigAttrib(egl10, eGLDisplay, eGLConfig, 12514, 0);
				// A config with 16-bit depth also needs attribute 12514 to read at least 12515.
				if (stencil < this.stencilSize || colorType < 12515) {
					continue;
				}
				int red = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_RED_SIZE, 0);
				int green = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_GREEN_SIZE, 0);
				int blue = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_BLUE_SIZE, 0);
				int alpha = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_ALPHA_SIZE, 0);
				int type = getConfigAttrib(egl10, eGLDisplay, eGLConfig, 12514, 0);
				int dist = Math.abs(red - this.redSize) + Math.abs(green - this.greenSize)
						+ Math.abs(blue - this.blueSize) + Math.abs(alpha - this.alphaSize);
				// The 12514 value adds to the colour distance only here; deeper configs are scored
				// on red, green, blue and alpha alone.
				int dist2 = Math.abs(type - this.colorType) + dist;
				// Strict comparison keeps the first config on a tie; e.g. with 8,8,8,0 requested,
				// an R5G6B5A0 config scores 3+2+3+0 = 8, and a later R8G8B8A8 config scoring 8
				// does not replace it.
				if (dist2 < bestDistance) {
					bestDistance = dist2;
					bestConfig = eGLConfig;
					// Records that a config with 16-bit depth currently leads; the deeper branch
					// sets 0, so the final value matches the winning config.
					GLGame.d = 1;
					Log.d("Solsatra", "[Surface] Considering Config distance=" + dist2
							+ " mDepthSize=" + depth + " mStencilSize=" + this.stencilSize);
				}
			} else if (depth > 16 && stencil >= this.stencilSize) {
				int red2 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_RED_SIZE, 0);
				int green2 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_GREEN_SIZE, 0);
				int blue2 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_BLUE_SIZE, 0);
				int alpha2 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_ALPHA_SIZE, 0);
				int dist3 = Math.abs(red2 - this.redSize) + Math.abs(green2 - this.greenSize) + Math.abs(blue2 - this.blueSize);
				int dist4 = Math.abs(alpha2 - this.alphaSize) + dist3;
				if (dist4 < bestDistance) {
					bestDistance = dist4;
					bestConfig = eGLConfig;
					GLGame.d = 0;
					Log.d("Solsatra", "[Surface] Considering Config distance=" + dist4
							+ " mDepthSize=" + depth + " mStencilSize=" + this.stencilSize);
				}
			}
		}
		Log.d("Solsatra", "[Surface] Final choice: mDepthSize=" + depth + " mStencilSize=" + this.stencilSize
				+ ". Type: " + GLGame.d);
		if (bestConfig != null) {
			printConfig(egl10, eGLDisplay, bestConfig);
		}
		return bestConfig;
	}

	/**
	 * Queries each listed attribute of the chosen config in turn through one shared buffer.
	 */
	private static void printConfig(EGL10 egl10,
	                                EGLDisplay eGLDisplay, EGLConfig eGLConfig) {
		int[] attributes = {12320, 12321, 12322, 12323, 12324, 12325, 12326, 12327, 12328, 12329, 12330,
		                    12331, 12332, 12333, 12334, 12335, 12336, 12337, 12338, 12339, 12340, 12343, 12342, 12341,
		                    12345, 12346, 12347, 12348, 12349, 12350, 12351, 12352, 12354};
		String[] valueNames = {"EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE",
		                       "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_DEPTH_ENCODING_NV", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT",
		                       "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS",
		                       "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID",
		                       "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS",
		                       "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
		                       "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB",
		                       "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL",
		                       "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE",
		                       "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT"};
		String[] valueNamesWithoutEncoding = {"EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE",
		                       "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT",
		                       "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS",
		                       "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID",
		                       "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS",
		                       "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
		                       "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB",
		                       "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL",
		                       "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE",
		                       "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT"};
		int[] pValue = new int[1];
		for (int i = 0; i < attributes.length; i++) {
			int attribute = attributes[i];
			egl10.eglGetConfigAttrib(eGLDisplay, eGLConfig, attribute, pValue);
		}
	}

	@Override // android.opengl.GLSurfaceView.EGLConfigChooser
	public EGLConfig chooseConfig(EGL10 egl10,
	                              EGLDisplay eGLDisplay) {
		int[] numConfigs = new int[1];
		if (GLGame.d == 1) {
			// The first call passes no array and only fills numConfigs with the number of matches.
			egl10.eglChooseConfig(eGLDisplay, configSpecWithDepth, null, 0, numConfigs);
		} else {
			egl10.eglChooseConfig(eGLDisplay, configSpecNoDepth, null, 0, numConfigs);
		}
		int configNum = numConfigs[0];
		Log.d("Solsatra", "[Surface] chooseConfig: num_config " + configNum);
		// No match throws here, while selectConfig returns null when no candidate passes.
		if (configNum <= 0) {
			throw new IllegalArgumentException("No configs match configSpec");
		}
		EGLConfig[] eGLConfigArr = new EGLConfig[configNum];
		if (GLGame.d == 1) {
			// The second call fills an array sized by that count, using the same spec because
			// GLGame.d does not change between the two calls.
			egl10.eglChooseConfig(eGLDisplay, configSpecWithDepth, eGLConfigArr, configNum, numConfigs);
		} else {
			egl10.eglChooseConfig(eGLDisplay, configSpecNoDepth, eGLConfigArr, configNum, numConfigs);
		}
		Log.d("Solsatra", "[Surface] choosing Configuration........... ");
		return selectConfig(egl10, eGLDisplay, eGLConfigArr);
	}
}
