/* Stand-in for the Active Objects entity API: only the members this project calls. */
package net.java.ao;

public interface Entity {
    int getID();

    /** Writes the values set on this entity to its row. */
    void save();
}
