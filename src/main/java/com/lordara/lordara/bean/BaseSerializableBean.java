package com.lordara.lordara.bean;

import java.io.Serializable;

/**
 * Common base of the beans that travel in Intents and Bundles as Serializable.
 */
public class BaseSerializableBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
