package com.badlogic.gdx.backends.android;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import com.badlogic.gdx.graphics.GL20;

/**
 * Stand-in for the device's OpenGL ES where there is no GPU (the Android backend's stand-in, tests
 * under libGDX's headless backend): it draws nothing and answers queries plainly, so that
 * textures, shaders, frame buffers and fonts load. Generated and created objects get new ids,
 * shaders compile and link, frame buffers are complete, no error is pending, a shader has no
 * active attributes or uniforms, and other queries answer 1 (the largest texture size 4096).
 */
public final class NoOpGL {

    private NoOpGL() {
    }

    public static GL20 create() {
        int[] ids = {0};
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if (name.startsWith("glGet") && type == void.class) {
                int pname = (Integer) args[args.length == 2 ? 0 : 1];
                int value = pname == GL20.GL_ACTIVE_ATTRIBUTES || pname == GL20.GL_ACTIVE_UNIFORMS ? 0
                        : pname == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 1;
                Buffer buffer = (Buffer) args[args.length - 1];
                if (buffer instanceof IntBuffer ints) {
                    ints.put(ints.position(), value);
                } else if (buffer instanceof FloatBuffer floats) {
                    floats.put(floats.position(), value);
                }
                return null;
            }
            if (type == int.class) {
                if (name.startsWith("glGen") || name.startsWith("glCreate") || name.endsWith("Location")) {
                    return ++ids[0];
                }
                return name.equals("glCheckFramebufferStatus") ? GL20.GL_FRAMEBUFFER_COMPLETE : 0;
            }
            if (type == String.class) {
                return name.equals("glGetString") ? "2.0" : "";
            }
            if (type == boolean.class) {
                return false;
            }
            if (type == float.class) {
                return 0f;
            }
            return null;
        });
    }
}
