/*
 * Validates a file-path exclusion pattern typed into a ZK input. validate rejects blank text.
 * resolveExclusion then splits the trimmed pattern into path components with
 * RecoveryPoint.tokenizePath and walks them in path order. For each component,
 * analyzeComponentPattern turns the glob into a regex and counts its wildcards, and
 * validateComponentPattern turns a failed analysis or a bad count into a WrongValueException.
 * validate stores its component in a field so that every later error is attached to it, so
 * validate must run before the other methods.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.web.ELFunctions;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class AdvancedExclusionConstraint implements Constraint {

  // Used by resolveExclusion()
  protected Component comp;

  /**
   * Holds intermediate component properties for processing a path exclusion pattern.
   *
   */
  private class PatternProps {
    // Pattern associated with the component
    protected String globbedPattern;

    // Pattern with glob wildcards converted to regex
    protected String componentRegex;

    // Count of ** sequences within the component
    protected Integer doubleStarCount = 0;

    // Count of all other wildcards within the component
    protected Integer singleStarCount = 0;

    // Relative depth of the component.
    protected Integer componentDepth;

    // Whether this is the last component/leaf of the path.
    protected Boolean leaf;

    // True if this component contains a recursive (**) wildcard
    protected Boolean recursive;

    public PatternProps() {
    }

    public Integer getComponentDepth() {
      return componentDepth;
    }

    public void setComponentDepth(Integer componentDepth) {
      this.componentDepth = componentDepth;
    }

    public String getComponentRegex() {
      return componentRegex;
    }

    public void setComponentRegex(String componentRegex) {
      this.componentRegex = componentRegex;
    }

    public Integer getDoubleStarCount() {
      return doubleStarCount;
    }

    public void setDoubleStarCount(Integer doubleStarCount) {
      this.doubleStarCount = doubleStarCount;
    }

    public void incrDoubleStarCount() {
      this.doubleStarCount += 1;
    }

    public String getGlobbedPattern() {
      return globbedPattern;
    }

    public void setGlobbedPattern(String globbedPattern) {
      this.globbedPattern = globbedPattern;
    }

    public Boolean getLeaf() {
      return leaf;
    }

    public void setLeaf(Boolean leaf) {
      this.leaf = leaf;
    }

    public Boolean getRecursive() {
      return recursive;
    }

    public void setRecursive(Boolean recursive) {
      this.recursive = recursive;
    }

    public Integer getSingleStarCount() {
      return singleStarCount;
    }

    public void setSingleStarCount(Integer singleStarCount) {
      this.singleStarCount = singleStarCount;
    }

    public void incrSingleStarCount() {
      this.singleStarCount += 1;
    }
  }

  public AdvancedExclusionConstraint() {
  }

  /**
   * Null or all-whitespace input fails at once. Otherwise the component is kept for error
   * reporting and the trimmed text is checked, so leading or trailing spaces never reach
   * tokenizing. A value that is not a String fails the cast.
   */
  @Override
  /** Validates the exclusion pattern entered into the given component. */
  public void validate(Component comp, Object value) throws WrongValueException {

    if (value == null || ((String) value).trim().isEmpty()) {
      throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.pattern-cannot-be-empty"));
    }

    this.comp = comp;
    String pattern = ((String) value).trim();
    resolveExclusion(pattern);
  }

  /**
   * Used as a subroutine of resolveExclusion
   */
  protected Boolean analyzeComponentPattern(String pattern, PatternProps props) {
    // All results are reset first because resolveExclusion passes the same PatternProps for every
    // component. Without the reset, counts from earlier components would add up.
    props.setGlobbedPattern(pattern);
    props.setSingleStarCount(0);
    props.setDoubleStarCount(0);
    props.setComponentRegex("");

    // escaping means the previous character was a backslash. inStar means one star has been read
    // and it is not yet known whether a second one follows.
    boolean escaping = false;
    boolean inStar = false;
    int length = pattern.length();
    StringBuilder regexizedPattern = new StringBuilder(length);

    for (int i = 0; i < length; i++) {
      char ch = pattern.charAt(i);
      // The character after a backslash is copied as is, after the backslash already written, so
      // glob \* becomes regex \* and matches a literal star.
      if (escaping) {
        escaping = false;
        regexizedPattern.append(ch);
        continue;
      }
      switch (ch) {
      case '\\':
        // The backslash is kept so it escapes the next character in the regex
        escaping = true;
        // A pending star is closed as a single wildcard before the backslash is written, which
        // keeps the escape bound to the next character.
        if (inStar) {
          props.incrSingleStarCount();
          regexizedPattern.append(".*");
          inStar = false;
        }
        regexizedPattern.append(ch);
        break;

      // Metacharacters
      case '[':
      case ']':
      case '{':
      case '}':
      case '(':
      case ')':
      case '.':
      case '|':
      case '?':
      case '^':
      case '+':
      case '$':
        // These characters are special in regex but literal here, so each gets a backslash. ? is
        // among them, so it matches only a question mark, not any character; a.b becomes a\.b.
        if (inStar) {
          props.incrSingleStarCount();
          regexizedPattern.append(".*");
          inStar = false;
        }
        regexizedPattern.append("\\");
        regexizedPattern.append(ch);
        break;

      case '*':
        // The first star is held back. A second star right after it counts as a double star and
        // emits one .*, so ab**c becomes ab.*c with a double count of 1. Three stars give one
        // double plus a held single.
        if (inStar) {
          props.incrDoubleStarCount();
          regexizedPattern.append(".*");
          inStar = false;
        } else {
          inStar = true;
        }
        break;

      default:
        // Any other character first closes a held single star, so *log becomes .*log with a single
        // count of 1.
        if (inStar) {
          props.incrSingleStarCount();
          regexizedPattern.append(".*");
          inStar = false;
        }
        regexizedPattern.append(ch);
        break;
      }
    }

    // Close any unterminated sequences
    if (escaping) {
      // An unpaired backslash at the end has nothing to escape. Returning false makes
      // validateComponentPattern report a syntax error.
      return false;
    }
    if (inStar) {
      // A star at the end, as in log*, becomes log.* with a single count of 1.
      props.incrSingleStarCount();
      inStar = false;
      regexizedPattern.append(".*");
    }

    props.setComponentRegex(regexizedPattern.toString());
    return true;
  }

  private void validateComponentPattern(String fullPattern, PatternProps props, Boolean analyzeResult) {
    // This runs after analyzeComponentPattern and setLeaf, since it reads both the analysis result
    // and the leaf flag.
    if (!analyzeResult) {
      throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.the-pattern-contains-a-syntax-error"));
    }

    // Two adjacent stars (**) are not allowed.
    if (props.getDoubleStarCount() > 0) {
      // Any component with two stars in a row reaches here, such as a**b or ***, whatever its
      // position in the path.
      throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.cannot-have-two-adjacent-wildcard-markers"));
    }

    // If the leaf component in a path contains a recursive wildcard (**), there cannot be additional wildcards present.
    if (props.getLeaf()) {
      if (props.getDoubleStarCount() > 1) {
        throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.a-leaf-component-cannot-have-more-than-a-single-recursive-wildcard"));
      }
      if (props.getSingleStarCount() > 0 && props.getDoubleStarCount() > 0) {
        throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.a-leaf-component-can-only-contain-one-type-of-wildcard"));
      }

    }
  }

  /**
   * Break the path exclusion pattern into path components and do basic syntax and validity checks.
   *
   * @param exclusionPattern
   */
  protected void resolveExclusion(String exclusionPattern) {

    List<PatternProps> components = new ArrayList<PatternProps>();

    // The tokens are copied into an ArrayList so the last one can be fetched by index. A pattern
    // that tokenizes to no components is rejected before any analysis.
    ArrayList<String> exclusionTokens = new ArrayList<String>(RecoveryPoint.tokenizePath(exclusionPattern));
    if (exclusionTokens.isEmpty()) {
      throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.exclusion-would-require-traversal-of-the-entire-file-system"));
    }

    // One PatternProps is reused for each token; analyzeComponentPattern clears its counts and
    // regex at the start of every call.
    PatternProps props = new PatternProps();
    Integer componentDepth = 0;
    String last = exclusionTokens.get(exclusionTokens.size() - 1);
    for (String token : exclusionTokens) {
      // Depth and leaf are set after analysis and before validation, because validation reads the
      // leaf flag. Validation throws on the first bad component, so later components are not
      // examined. Three tokens get depths 0, 1 and 2.
      boolean analyzeResult = analyzeComponentPattern(token, props);
      props.setComponentDepth(componentDepth);
      props.setLeaf(token.equals(last));
      validateComponentPattern(exclusionPattern, props, analyzeResult);
      components.add(props);
      componentDepth++;
    }

    if (components.isEmpty()) {
      throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.exclusion-would-require-traversal-of-the-entire-file-system"));
    }
  }
}
