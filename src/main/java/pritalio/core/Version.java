/*
 * Turns version text into three numeric core parts plus optional pre-release and build metadata,
 * then prints and orders it. parse checks the whole string against FORMAT, then checks each
 * dot-separated identifier, before it builds an instance. toString rebuilds a normalized form from
 * those fields. compareTo orders by the core numbers first and then by pre-release identifiers.
 */
package pritalio.core;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsed semantic version. A leading {@code v} is accepted; missing minor and patch parts default to 0. */
public final class Version implements Comparable<Version> {
  // Groups: 1-3 major/minor/patch, 4 pre-release, 5 build metadata.
  private static final Pattern FORMAT = Pattern.compile(
      "^v?(0|[1-9][0-9]*)(?:\\.(0|[1-9][0-9]*))?(?:\\.(0|[1-9][0-9]*))?"
          + "(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?$");

  /**
   * Always holds three entries, major, minor and patch, so "v1.2" holds 1, 2, 0; BigInteger lets
   * very long digit runs parse without overflow.
   */
  private final List<BigInteger> core;
  private final String pre;
  private final String metadata;

  private Version(List<BigInteger> core, String pre, String metadata) {
    this.core = core;
    this.pre = pre;
    this.metadata = metadata;
  }

  public static Version parse(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Missing version");
    }
    Matcher matcher = FORMAT.matcher(s);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid version: " + s);
    }
    // Reject empty identifiers, and numeric pre-release identifiers with leading zeros.
    for (int group : new int[]{4, 5}) {
      if (matcher.group(group) != null) {
        // The -1 limit keeps trailing empty parts, so "1.0.0-a." yields an empty identifier and is
        // rejected; "1.0.0-01" is rejected too, while "1.0.0-0" and "1.0.0+01" pass.
        for (String part : matcher.group(group).split("\\.", -1)) {
          if (part.isEmpty() || (group == 4 && part.matches("[0-9]+")
              && part.length() > 1 && part.startsWith("0"))) {
            throw new IllegalArgumentException("Invalid version identifier: " + s);
          }
        }
      }
    }
    return new Version(List.of(
        new BigInteger(matcher.group(1)),
        new BigInteger(matcher.group(2) == null ? "0" : matcher.group(2)),
        new BigInteger(matcher.group(3) == null ? "0" : matcher.group(3))),
        matcher.group(4), matcher.group(5));
  }

  public String base() {
    return core.get(0) + "." + core.get(1) + "." + core.get(2);
  }

  public boolean prerelease() {
    return pre != null;
  }

  @Override
  public String toString() {
    // The output is normalized, so "v1.2+b" prints as "1.2.0+b".
    return base() + (pre == null ? "" : "-" + pre) + (metadata == null ? "" : "+" + metadata);
  }

  @Override
  public int compareTo(Version o) {
    // Build metadata is never consulted here, so "1.0.0+a" and "1.0.0+b" compare as 0.
    for (int i = 0; i < 3; i++) {
      int c = core.get(i).compareTo(o.core.get(i));
      if (c != 0) {
        return c;
      }
    }
    // For example, "alpha.1" sorts below "alpha.beta" because numeric 1 ranks under "beta", and
    // "alpha" sorts below "alpha.1" because equal prefixes fall through to the length comparison.
    if (pre != null && o.pre != null) {
      String[] a = pre.split("\\.");
      String[] b = o.pre.split("\\.");
      for (int i = 0; i < Math.min(a.length, b.length); i++) {
        boolean ai = a[i].matches("[0-9]+");
        boolean bi = b[i].matches("[0-9]+");
        // Numeric identifiers compare numerically and rank below alphanumeric ones.
        int c = ai && bi ? new BigInteger(a[i]).compareTo(new BigInteger(b[i]))
            : ai != bi ? (ai ? -1 : 1) : a[i].compareTo(b[i]);
        if (c != 0) {
          return c;
        }
      }
      return Integer.compare(a.length, b.length);
    }
    // A release ranks above any pre-release of the same core version.
    return pre == null ? (o.pre == null ? 0 : 1) : -1;
  }
}
