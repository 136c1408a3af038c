// Stand-in for the Tapstream attribution SDK (2.x API), which no registry serves: receives the
// conversion (attribution) data as a JSON string, or null when there is none.
package com.tapstream.sdk;

public interface ConversionListener {

    void conversionData(String jsonData);
}
