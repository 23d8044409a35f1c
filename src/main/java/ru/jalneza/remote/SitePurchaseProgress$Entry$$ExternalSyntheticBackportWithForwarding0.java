/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package ru.jalneza.remote;

final public class SitePurchaseProgress$Entry$$ExternalSyntheticBackportWithForwarding0 {
}
