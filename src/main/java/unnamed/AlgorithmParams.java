/*
 * Bundles a primary and a secondary parameter set in public fields, both null until assigned.
 */
package unnamed;

public final class AlgorithmParams {
    public SecondaryParameters secondaryParams;
    public PrimaryParameters primaryParams;

    public AlgorithmParams() {
    }
}
