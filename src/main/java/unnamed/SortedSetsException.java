/*
 * An IllegalArgumentException that carries a list of string sets. Each set is copied into a new
 * TreeSet when added, so it keeps its own sorted order and later changes to the caller's set do
 * not reach it. getSets returns the internal list itself.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SortedSetsException extends IllegalArgumentException {
  private List<TreeSet<String>> sets = new ArrayList<>();

  public boolean hasSets() {
    return !sets.isEmpty();
  }

  public void addSet(Set<String> values) {
    TreeSet<String> set = new TreeSet<>();
    set.addAll(values);
    sets.add(set);
  }

  public List<? extends Set<String>> getSets() {
    return sets;
  }
}
