/*
 * Holds categories in a map keyed by name, each with a classification stored in lower case. A
 * category is looked up by exact name, and adding another with the same name replaces the earlier
 * one.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Container for categories and their classifications, keyed by category name.
 */
public class Categories {
    private static final String LOG_TAG = "Categories";
    public static final class Category {
        private String name;
        private String classification;

        public void setName(String name) {
            this.name = name;
        }

        public void setClassification(String classification) {
            // Locale.ENGLISH keeps the lowercasing independent of the default locale; a null
            // classification throws here.
            this.classification = classification.toLowerCase(Locale.ENGLISH);
        }

        public String getName() {
            return name;
        }

        public String getClassification() {
            return classification;
        }

        @Override
        public String toString() {
            return "Category{" + "name=" + name + ", classification=" + classification + '}';
        }
    }

    private final Map<String, Category> categoriesByName = new HashMap<>();

    public void add(Category category) {
        categoriesByName.put(category.name, category);
    }

    public Collection<Category> getCategories() {
        // Returns the map's live values view in HashMap order, which is unspecified, so callers
        // must not rely on order.
        return categoriesByName.values();
    }

    public Optional<Category> find(String name) {
        return Optional.ofNullable(categoriesByName.get(name));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Categories{\n");
        // Entries are printed in that same unspecified order.
        categoriesByName.values()
                .stream()
                .forEachOrdered(cat -> sb.append("\t\t")
                .append(cat).append("\n"));
        sb.append("\t}");
        return sb.toString();
    }

}
