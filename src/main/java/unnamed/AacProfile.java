/*
 * The three AAC variants a config may request; their order fixes each ordinal.
 */
package unnamed;

public enum AacProfile {
    AacLc, AacEld, AacHe
}
