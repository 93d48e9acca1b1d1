package com.brivinex.utils;

/**
 * Kind of rollout a session is opened for. Travels between activities as a Serializable extra.
 */
public enum RolloutType {
    Normal,
    Exceptional
}
