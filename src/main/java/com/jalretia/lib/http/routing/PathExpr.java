/*
 * Compiles a route path pattern into a function that checks a request's segment list and returns
 * the captured placeholder values. Patterns are split on '/'. A segment written {name} captures
 * the request segment at the same index, any other segment must equal it exactly, and a final "*"
 * allows extra trailing segments.
 */
package com.jalretia.lib.http.routing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class PathExpr {

  static Function<List<String>, Optional<Map<String, String>>> pathExpression(String txt) {
    return pathExpression(splitSegments(txt));
  }

  static List<String> splitSegments(String txt) {
    // Empty pieces are dropped, so "/a//b/" gives [a, b].
    return Arrays.stream(txt.split("/"))
      .filter(s -> !s.isEmpty())
      .collect(Collectors.toList());
  }


  static Function<List<String>, Optional<Map<String, String>>> pathExpression(
    List<String> segments
  ){
    // Example: [users, {id}, *] becomes the pattern [users, {id}] with the rule size >= 2.
    if(segments.size() > 0 && segments.get(segments.size() -1).equals("*")) {
      return pathExpression(
        segments.subList(0, segments.size() -1),
        atLeast(segments.size() - 1)
      );
    }
    return pathExpression(
      segments,
      sameSize(segments.size())
    );
  }

  static Predicate<Integer> sameSize( int expectedSize ){
    return size -> expectedSize == size;
  }

  static Predicate<Integer> atLeast( int expectedSize ){
    return size -> expectedSize <= size;
  }

  static Function<List<String>, Optional<Map<String, String>>> pathExpression(
    List<String> segments,
    Predicate<Integer> sizePredicate
  ) {

    // Only a whole segment of word characters in braces is a placeholder; "x{id}" is compared
    // literally.
    final String placeholderRg = "\\{(\\w+)\\}";
    final int pathSize = segments.size();

    return path -> {

      if (!sizePredicate.test(path.size() )) {
        return Optional.empty();
      }

      final Map<String, String> res = new HashMap<>();

      // Iterates over the pattern length, which the size rule keeps within the request path; extra
      // request segments are ignored, and a repeated placeholder name keeps its last captured
      // value.
      for(int i = 0; i < pathSize; i++) {
        final String cp = path.get(i);
        final String expCp = segments.get(i);

        final Pattern rg = Pattern.compile(placeholderRg);
        final Matcher rgMatcher = rg.matcher(expCp);
        if (rgMatcher.matches()) {
          final String var = rgMatcher.group(1);
          res.put(var, cp);
        } else {
          if(!cp.equals(expCp)) {
            return Optional.empty();
          }
        }
      }

      return Optional.of(res);
    };
  }

}
