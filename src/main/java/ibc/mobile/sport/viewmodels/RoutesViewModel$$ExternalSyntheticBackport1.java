/*
 * Declares another empty final class, likewise without any fields, methods or constructors.
 */
package ibc.mobile.sport.viewmodels;

public final class RoutesViewModel$$ExternalSyntheticBackport1 {}
