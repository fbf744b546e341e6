/*
 * Declares an empty public class that holds no state or behavior.
 */
package app.ralritix.drop

public class DropRepositoryExternalSyntheticBackportWithForwarding0 {
}
