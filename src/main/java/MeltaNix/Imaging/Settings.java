/*
 * Holds the settings of an imaging run together with the state used to resume it, exposed through
 * package-private getters. Range, pattern, error-action, timeout and retry fields configure the
 * run, while pass, signature, direction and checksum fields record its progress. The hash
 * selection is kept as a bit mask whose bit positions follow HashType ordinals, and a paired
 * getter and setter convert it to and from an EnumSet.
 */
package MeltaNix.Imaging;

import Common.Block;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

public class Settings {

    //<editor-fold defaultstate="collapsed" desc="Configuration properties">
    private ConsecutiveErrorAction[] __ErrorActions;

    private String __SourceStringId;

    private String[] __TargetStringIdList;

    // Mask to choose hashes to calculate. Bit value corresponds to HashType
    private int __HashTypeMask;

    /**
     * A non-empty default, so FillWithUnreadablePattern returns true unless the pattern is
     * replaced by null or an empty string.
     */
    private String __UnreadablePattern = "BADBAD";

    private boolean __UseReadLong;

    // worker sends Stop on first error
    private boolean __StopHashingOnFirstError;

    private boolean __ReadSameErrorBlock;

    private long __StartLba;

    private long __EndLba;

    private short __MaxConsecutivePowerCycles = 1;

    private int __GlobalWaitReadyTimeout;

    private long __HashEndLba;

    /**
     * Starts as an empty block at LBA 0 with zero sectors, so LastBlock returns a non-null value
     * until another block is stored.
     */
    private Block __Block = new Block(0, 0);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="State properties">
    private boolean __IsImagingResumed;


    private Pass[] __Passes;

    private int __CurrentPass;

    private boolean __AnalyseSignatures;

    private byte[] __SignatureTree;


    private Block __BlockBeforeDirectionChange;


    private long __LastHashedSector;

    private byte[] __FirstChecksumState;
    private byte[] __SecondChecksumState;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Properties">
    byte[] SignatureTree() {
        return __SignatureTree;
    }

    Pass[] Passes() {
        return __Passes;
    }

    int CurrentPass() {
        return __CurrentPass;
    }

    boolean AnalyseSignatures() {
        return __AnalyseSignatures;
    }

    /**
     * Bit i selects HashType.values()[i], the constant with ordinal i. Example: mask 0b101 yields
     * the constants with ordinals 0 and 2; bits beyond the number of constants are ignored.
     */
    EnumSet<HashType> GetHashTypeEnumSet() {
        if (__HashTypeMask == 0) {
            return EnumSet.noneOf(HashType.class);
        }
        EnumSet<HashType> set = EnumSet.noneOf(HashType.class);
        for (int i = 0; i < HashType.values().length; i++) {
            if (((__HashTypeMask >> i) & 1) == 1) {
                set.add(HashType.values()[i]);
            }
        }
        return set;
    }

    /**
     * Clears the mask before setting one bit per ordinal, so the result reflects only the given
     * set; GetHashTypeEnumSet gives the same set back as long as every ordinal is below 32, the
     * width of the int mask.
     */
    void SetFromHashTypeEnumSet(EnumSet<HashType> value) {
        __HashTypeMask = 0;
        for (HashType type : value) {
            __HashTypeMask |= (1 << type.ordinal());
        }
    }

    String UnreadablePattern() {
        return __UnreadablePattern;
    }

    boolean UseReadLong() {
        return __UseReadLong;
    }

    boolean ReadSameErrorBlock() {
        return __ReadSameErrorBlock;
    }

    String SourceStringId() {
        return __SourceStringId;
    }

    String[] TargetStringIdList() {
        return __TargetStringIdList;
    }

    long StartLba() {
        return __StartLba;
    }

    long EndLba() {
        return __EndLba;
    }

    short MaxConsecutivePowerCycles() {
        return __MaxConsecutivePowerCycles;
    }

    int GlobalWaitReadyTimeout() {
        return __GlobalWaitReadyTimeout;
    }

    boolean FillWithUnreadablePattern() {
        // Null and empty are treated alike as having no fill pattern.
        return __UnreadablePattern != null && !__UnreadablePattern.isEmpty();
    }

    /**
     * True whenever any mask bit is set, such as after SetFromHashTypeEnumSet with a non-empty
     * set.
     */
    boolean IsHashingEnabled() {
        return __HashTypeMask != 0;
    }

    long HashEndLba() {
        return __HashEndLba;
    }

    boolean StopHashingOnFirstError() {
        return __StopHashingOnFirstError;
    }

    /**
     * Returns the error count of the first entry whose action matches, or 0 when none does; a null
     * action is rejected by checkNotNull with NullPointerException.
     */
    int ErrorActionValue(Action action) {
        Preconditions.checkNotNull(action);
        for (ConsecutiveErrorAction errorAction : __ErrorActions) {
            if (errorAction.Action() == action) {
                return errorAction.ErrorCount();
            }
        }
        return 0;
    }

    ConsecutiveErrorAction[] ErrorActions() {
        return __ErrorActions;
    }



    void SetHashEndLba(long lba) {
        __HashEndLba = lba;
    }


    Block LastBlock() {
        return __Block;
    }

    Block LastBlockBeforeDirectionChange() {
        return __BlockBeforeDirectionChange;
    }

    long LastHashedSector() {
        return __LastHashedSector;
    }

    byte[] FirstChecksumState() {
        return __FirstChecksumState;
    }

    byte[] SecondChecksumState() {
        return __SecondChecksumState;
    }

    boolean IsImagingResumed() {
        return __IsImagingResumed;
    }
    //</editor-fold>


}
