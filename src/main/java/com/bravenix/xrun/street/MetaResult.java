/*
 * Receives the panorama id found by a metadata query, or a fault.
 */
package com.bravenix.xrun.street;

interface MetaResult {
    void metaFault();
    void metaResult(String panoId);
}
