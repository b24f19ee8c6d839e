/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.pritavo.employee.v2;

public final class ThreeModuleData$$ExternalSyntheticBackportWithForwarding0 {
}
