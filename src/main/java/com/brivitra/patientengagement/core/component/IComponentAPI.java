package com.brivitra.patientengagement.core.component;

/**
 * Marker for the interface each component registers with ComponentAPIProvider.
 */
public interface IComponentAPI {
}
