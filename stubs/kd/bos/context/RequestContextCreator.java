/*
 * Stand-in for the platform class kd.bos.context.RequestContextCreator. The platform's session
 * service is not rebuilt here: the session is kept for the current thread only.
 */
package kd.bos.context;

import kd.bos.session.SessionInfo;

public class RequestContextCreator {

    private static final ThreadLocal<SessionInfo> CURRENT = new ThreadLocal<>();

    public static void createForOnlySesssion(String globalSessionId, SessionInfo sessionInfo, Object context) {
        CURRENT.set(sessionInfo);
    }
}
