/*
 * Describes one index of a table: its converted name, whether it is unique or primary, and its
 * columns in the order the rows were read. Flags default to false. The setters return this so
 * calls can be chained.
 */
package club.valtavio.schedule.autocode.server;

import java.util.ArrayList;
import java.util.List;

public class IndexPair {

    private String indexName;

    private Boolean isUnique = false;

    private Boolean isPrimary = false;

    private List<FieldPair> fieldPairList = new ArrayList<>();

    public IndexPair() {

    }

    public String getIndexName() {
        return indexName;
    }

    public IndexPair setIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public Boolean getUnique() {
        return isUnique;
    }

    public IndexPair setUnique(Boolean unique) {
        isUnique = unique;
        return this;
    }

    public List<FieldPair> getFieldPairList() {
        return fieldPairList;
    }

    /**
     * Replaces the list rather than copying it, so later changes made through getFieldPairList
     * affect this index.
     */
    public IndexPair setFieldPairList(List<FieldPair> fieldPairList) {
        this.fieldPairList = fieldPairList;
        return this;
    }

    public Boolean getPrimary() {
        return isPrimary;
    }

    public IndexPair setPrimary(Boolean primary) {
        isPrimary = primary;
        return this;
    }
}
