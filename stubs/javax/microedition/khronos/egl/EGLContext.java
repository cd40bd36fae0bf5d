/*
 * Stand-in for the device's EGL, a renderer that is not rebuilt here. Robolectric never loads
 * javax classes into its sandbox, so it cannot shadow this one: the test class path carries this
 * EGLContext ahead of android-all's, and its getEGL() answers an EGL10 with a few configs, listed
 * as a phone lists them. That EGL10 has only the members that FuseEgl calls; any other member
 * throws. It keeps the name of each call in calls, and what is current in surface and context.
 * A run sets contextLost to lose the context; eglTerminate drops all that the display held.
 */
package javax.microedition.khronos.egl;

import static javax.microedition.khronos.egl.EGL10.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	static final int[] ATTRIBS = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE,
		EGL_STENCIL_SIZE, EGL_SAMPLE_BUFFERS, EGL_CONFIG_CAVEAT, EGL_NATIVE_RENDERABLE, EGL_RENDERABLE_TYPE };
	/** Attributes that a list asks at least of; EGL_RENDERABLE_TYPE is a mask, the others exact. */
	static final List<Integer> SIZES = Arrays.asList(EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
		EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_SAMPLE_BUFFERS);
	/** Each config's values, in the order of ATTRIBS. */
	public static final int[][] CONFIGS = {
		{ 5, 6, 5, 0, 16, 0, 0, EGL_NONE, 1, 5 },
		{ 8, 8, 8, 8, 24, 8, 0, EGL_NONE, 0, 5 },
		{ 8, 8, 8, 0, 24, 8, 1, EGL_NONE, 0, 5 },
		{ 8, 8, 8, 0, 24, 8, 0, EGL_NON_CONFORMANT_CONFIG, 0, 5 },
		{ 5, 6, 5, 0, 24, 8, 0, EGL_NONE, 1, 5 },
		{ 8, 8, 8, 0, 24, 8, 0, EGL_NONE, 0, 5 },
	};
	static final EGLDisplay DISPLAY = new EGLDisplay() {};

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile boolean contextLost;
	public static volatile Object surface;
	public static volatile Object context;
	public static final Set<Object> live = Collections.synchronizedSet(new HashSet<Object>());

	public static class Config extends EGLConfig
	{
		public final int[] values;

		Config(int[] values)
		{
			this.values = values;
		}
	}

	public abstract GL getGL();

	public static EGL getEGL()
	{
		return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, new Device());
	}

	static int attrib(int[] config, int attribute)
	{
		for (int i = 0; ; i++)
			if (ATTRIBS[i] == attribute)
				return config[i];
	}

	static boolean matches(int[] config, int[] list)
	{
		for (int i = 0; list != null && list[i] != EGL_NONE; i += 2)
		{
			int have = attrib(config, list[i]), want = list[i + 1];
			if (want != EGL_DONT_CARE && (SIZES.contains(list[i]) ? have < want
				: list[i] == EGL_RENDERABLE_TYPE ? (have & want) != want : have != want))
				return false;
		}
		return true;
	}

	static class Device implements InvocationHandler
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			calls.add(method.getName());
			switch (method.getName())
			{
			case "eglGetDisplay":
				return DISPLAY;
			case "eglInitialize":
				((int[]) args[1])[0] = 1;
				((int[]) args[1])[1] = 0;
				return true;
			case "eglChooseConfig":
				EGLConfig[] configs = (EGLConfig[]) args[2];
				int n = 0;
				// Matching configs come back in the order of CONFIGS, unlike the platform EGL,
				// which sorts them by the spec's precedence rules.
				for (int[] config : CONFIGS)
					if (matches(config, (int[]) args[1]) && (configs == null || n < (Integer) args[3]))
					{
						if (configs != null)
							configs[n] = new Config(config);
						n++;
					}
				((int[]) args[4])[0] = n;
				return true;
			case "eglGetConfigAttrib":
				((int[]) args[3])[0] = attrib(((Config) args[1]).values, (Integer) args[2]);
				return true;
			case "eglCreateContext":
				return keep(new EGLContext() {
					public GL getGL()
					{
						// A platform context hands back a GL to draw with, but in this stub getGL
						// always throws.
						throw new UnsupportedOperationException("getGL");
					}
				});
			case "eglCreateWindowSurface":
				return keep(new EGLSurface() {});
			case "eglMakeCurrent":
				if (args[3] == EGL_NO_CONTEXT || live.contains(args[1]) && live.contains(args[3]))
				{
					surface = args[3] == EGL_NO_CONTEXT ? null : args[1];
					context = args[3] == EGL_NO_CONTEXT ? null : args[3];
					return true;
				}
				return false;
			case "eglDestroySurface":
			case "eglDestroyContext":
				return live.remove(args[1]);
			case "eglSwapBuffers":
				return live.contains(args[1]) && !contextLost;
			case "eglGetError":
				// The platform clears the error once it reports it, but here EGL_CONTEXT_LOST
				// repeats until contextLost is cleared.
				return contextLost ? EGL11.EGL_CONTEXT_LOST : EGL_SUCCESS;
			case "eglTerminate":
				live.clear();
				contextLost = false;
				surface = null;
				context = null;
				return true;
			default:
				// Any EGL10 member not handled above throws in this stub, where the platform
				// implements every one.
				throw new UnsupportedOperationException(method.getName());
			}
		}
	}

	private static Object keep(Object object)
	{
		live.add(object);
		return object;
	}
}
