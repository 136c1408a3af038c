package com.obvafen.client.tool.cloudbox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Metadata of one cloudbox file: where its content is and which version that content has.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudBoxFileMeta {

    private String url;
    private Integer version;

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 0 when the server sent no version.
     */
    @JsonProperty("version")
    public Integer getVersion() {
        return version == null ? 0 : version;
    }

    @JsonProperty("version")
    public void setVersion(Integer version) {
        this.version = version;
    }
}
