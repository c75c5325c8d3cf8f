package unnamed;

import java.util.function.BiFunction;

/**
 * Function that matches a pair of strings.
 *
 */
public interface StringPairPredicate extends BiFunction<String, String, Boolean> {

}
