/*
 * Counts distinct tags as a preset set plus newly scanned ones; add refuses a tag already preset
 * or already scanned by returning false, and the preset set is kept by reference, not copied.
 */
package jp.co.galmemex.pro.sy306.rfidreader.tag;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public class TagStore<TagType> {
    private final Set<TagType> mPresetTags;
    private final Set<TagType> mScannedTags = new HashSet<>();

    public TagStore(@NonNull Set<TagType> presetTags) {
        mPresetTags = presetTags;
    }

    public int getTagCount() {
        return mPresetTags.size() + mScannedTags.size();
    }

    public boolean add(TagType tag) {
        if (mPresetTags.contains(tag)) {
            return false;
        }
        return mScannedTags.add(tag);
    }

    public Set<TagType> getScannedTags() {
        return mScannedTags;
    }
}
