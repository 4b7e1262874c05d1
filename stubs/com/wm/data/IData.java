/* Stand-in for the host integration server's API (no registry serves it): a pipeline. */
package com.wm.data;

import java.util.Map;

/** A pipeline: named values, kept in the order in which they were put. */
public interface IData {
    /** The pipeline's values by name; changing the map changes the pipeline. */
    Map<String, Object> values();
}
