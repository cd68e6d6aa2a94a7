/*
 * Looks up the running application's Context by reflection on the framework's ActivityThread and
 * caches it in a static field. Later calls return the cached object without reflecting again.
 */
package com.ralromex.sdk;

import android.content.Context;

import java.lang.reflect.Method;

class ContextHelp {

    private static Context CONTEXT_INSTANCE = null;

    /***
     * 获取ActivityThread中的方法
     * @return 当前应用上下文
     */
    public static Context getContext() {
        if (CONTEXT_INSTANCE == null) {
            try {
                //获取主线程对象  currentActivityThread是个静态函数，因此invoke的对象为空即可
                Class<?> activityThreadClass =   Class.forName("android.app.ActivityThread");
                Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
                Object thread = currentActivityThreadMethod.invoke(activityThreadClass);
                //返回application
                Method applicationMethod = thread.getClass().getMethod("getApplication");
                CONTEXT_INSTANCE = (Context) applicationMethod.invoke(thread);
            } catch (Exception e) {
                // On any failure the field stays null, so this call returns null and the next call
                // tries the lookup again.
                e.printStackTrace();
            }
        }

        return CONTEXT_INSTANCE;
    }
}
