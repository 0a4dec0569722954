/*
 * Stand-in for the PKCS#11 wrapper's token reference: a module path and the index of a slot in its
 * slot list.
 */
package iaik.pkcs.pkcs11;

public class TokenReference {
    final String module;
    final int slotIndex;

    public TokenReference(String module, int slotIndex) {
        this.module = module;
        this.slotIndex = slotIndex;
    }
}
