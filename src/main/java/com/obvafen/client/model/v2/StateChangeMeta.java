package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Meta of a state-change collection. The client reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateChangeMeta extends Meta {

    private static final long serialVersionUID = 1L;
}
