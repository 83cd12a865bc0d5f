/*
 * Lazily creates two shared ThreadPoolProxy instances, a normal pool and a single pool, with
 * double-checked locking. Both getters lock on ThreadPoolProxy.class, and the volatile fields make
 * a fully built pool visible to threads that skip the lock.
 */
package com.example.appstore.appstore.utils;

public class ThreadPoolFactory {

    private static volatile ThreadPoolProxy mNormalPool;
    private static volatile ThreadPoolProxy mSinglePool;

    /**
     * 获取普通线程池
     */
    public static ThreadPoolProxy getNormalPool(){
        if(mNormalPool==null){
            synchronized (ThreadPoolProxy.class){
                if(mNormalPool==null){
                    mNormalPool=new ThreadPoolProxy(4,4,6000);
                }
            }
        }
        return mNormalPool;
    }

    /**
     * 获取单线程池
     */
    public static ThreadPoolProxy getSinglePool(){
        if(mSinglePool==null){
            synchronized (ThreadPoolProxy.class){
                if(mSinglePool==null){
                    mSinglePool =new ThreadPoolProxy(1,1,6000);
                }
            }
        }
        return mSinglePool;
    }
}
