/*
 * Lazily builds one shared instance from the argument given to the first getInstance call, using
 * double-checked locking; arguments to later calls are ignored.
 */
package com.norletor.commondynamiccontentshared.utils

/**
 * Used to create singletons that accept a constructor arg.
 */
open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    /**
     * Volatile so the unlocked read below sees an instance fully published by another thread.
     */
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                // The !! holds because creator is nulled only after instance is set.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }

    fun getInstance(): T? {
        return instance
    }
}
