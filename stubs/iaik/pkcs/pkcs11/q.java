/*
 * Stand-in for the PKCS#11 wrapper's token reference, which stands here under an obfuscated name:
 * a module path and the index of a slot in its slot list.
 */
package iaik.pkcs.pkcs11;

public class q {
    final String module;
    final int slotIndex;

    public q(String module, int slotIndex) {
        this.module = module;
        this.slotIndex = slotIndex;
    }
}
