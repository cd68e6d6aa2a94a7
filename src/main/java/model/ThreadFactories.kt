package model

import com.google.common.util.concurrent.ThreadFactoryBuilder
import java.util.concurrent.ThreadFactory

object ThreadFactories {
    /**
     * Daemon threads named from pattern, with a counter from 0 in place of %d.
     */
    @JvmStatic
    fun named(pattern: String): ThreadFactory =
        ThreadFactoryBuilder().setDaemon(true).setNameFormat(pattern).build()
}
