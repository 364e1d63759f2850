/*
 * Keeps each session's metadata and playback state in memory and links its controllers to it in
 * the test process. Android's MediaSessionManager.createSession instead asks the system media
 * session service over binder.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's system media session service, which Robolectric lacks: it links each
 * MediaSession to the MediaControllers made from its token, as the system server does on a phone.
 * The session's metadata and playback state are kept and passed to the controllers' callbacks,
 * and the controllers' transport calls go to the session's callback. Registered as a shadow in
 * src/test/resources/robolectric.properties.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cb, String tag, Bundle info) {
        return new SessionRecord(cb, tag).session;
    }

    /** Lets the real MediaController getters run instead of Robolectric's. */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    private static class SessionRecord {
        private final Binder binder = new Binder();
        private final List<ISessionControllerCallback> callbacks = new ArrayList<>();
        private MediaMetadata metadata;
        private PlaybackState state;
        private final ISessionController controller;
        private final ISession session;

        SessionRecord(ISessionCallback cb, String tag) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            controller = proxy(ISessionController.class, (p, m, args) -> {
                switch (m.getName()) {
                    case "getPackageName": return pkg;
                    case "getTag": return tag;
                    case "registerCallback": return callbacks.add((ISessionControllerCallback) args[1]);
                    case "unregisterCallback": return callbacks.remove(args[0]);
                    case "getMetadata": return metadata;
                    case "getPlaybackState": return state;
                    default: return transport(cb, m, args);
                }
            });
            session = proxy(ISession.class, (p, m, args) -> {
                switch (m.getName()) {
                    case "getController":
                        return controller;
                    case "setMetadata":
                        metadata = (MediaMetadata) args[0];
                        for (ISessionControllerCallback c : callbacks) c.onMetadataChanged(metadata);
                        break;
                    case "setPlaybackState":
                        state = (PlaybackState) args[0];
                        for (ISessionControllerCallback c : callbacks) c.onPlaybackStateChanged(state);
                        break;
                    case "destroySession":
                        for (ISessionControllerCallback c : callbacks) c.onSessionDestroyed();
                        break;
                }
                // Any other ISession call, such as setActive or setFlags, is dropped and returns
                // zero, false or null. The system service keeps that state.
                return zero(m);
            });
        }

        /** A transport call name(packageName, args...) goes to onName(packageName, pid, uid, args...). */
        private static Object transport(ISessionCallback cb, Method m, Object[] args) throws Exception {
            String name = m.getName().equals("sendCustomAction") ? "onCustomAction"
                    : "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
            for (Method target : ISessionCallback.class.getMethods()) {
                if (target.getName().equals(name) && args != null
                        && target.getParameterCount() == args.length + 2) {
                    Object[] targetArgs = new Object[args.length + 2];
                    targetArgs[0] = args[0];
                    // Passes this process's own pid and uid where the system service passes the
                    // calling controller's.
                    targetArgs[1] = Process.myPid();
                    targetArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, targetArgs, 3, args.length - 1);
                    target.invoke(cb, targetArgs);
                }
            }
            return zero(m);
        }

        private static Object zero(Method m) {
            Class<?> type = m.getReturnType();
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }

        private <T> T proxy(Class<T> type, InvocationHandler handler) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (p, m, args) -> m.getName().equals("asBinder") ? binder : handler.invoke(p, m, args)));
        }
    }
}
