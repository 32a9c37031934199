package com.welvanex.fenvomex;

/**
 * A mutable box that lets anonymous classes and lambdas hand a value back to their caller.
 */
public class ObjectHolder<T> {

    private T mObject;

    public ObjectHolder() {
    }

    public ObjectHolder(T object) {
        mObject = object;
    }

    public T getObject() {
        return mObject;
    }

    public void setObject(T object) {
        mObject = object;
    }
}
