/*
 * Keeps ids and values in two parallel lists, so index i of getIds belongs to index i of
 * getValues.
 */
package in.ubee.private_;

import java.util.ArrayList;
import java.util.List;

public class IdAndValueList<E> {

    private ArrayList<Long> ids;
    private ArrayList<E> values;

    public IdAndValueList() {
        this.ids = new ArrayList<Long>();
        this.values = new ArrayList<E>();
    }

    /**
     * Appending to both lists together keeps them the same length. The getters return the live
     * lists, and changing only one of them breaks the pairing.
     */
    public void add(long id, E value) {
        this.ids.add(id);
        this.values.add(value);
    }

    public List<Long> getIds() {
        return this.ids;
    }

    public List<E> getValues() {
        return this.values;
    }

    public boolean isEmpty() {
        return this.ids.size() == 0;
    }

    @Override
    public String toString() {
        return "IdAndValueList{" +
                "mIdList=" + ids +
                ", mValueList=" + values +
                '}';
    }
}
