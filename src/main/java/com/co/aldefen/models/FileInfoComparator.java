/*
 * Sorts SerializableFileInfo by orderNo difference; orderNo 3 against 5 yields -2, so 3 goes
 * first.
 */
package com.co.aldefen.models;

import java.util.Comparator;

class FileInfoComparator implements Comparator {
    public int compare(Object first, Object second) {
        // 表示順で昇順に並び替える
        return ((SerializableFileInfo) first).orderNo - ((SerializableFileInfo) second).orderNo;
    }
}
