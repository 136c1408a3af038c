/*
 * An empty abstract Serializable base type with only a no-argument constructor.
 */
package com.obvafen.client.model.v2;

import java.io.Serializable;

public abstract class Meta implements Serializable {

	private static final long serialVersionUID = 1L;

    public Meta() {
    }
	
}
