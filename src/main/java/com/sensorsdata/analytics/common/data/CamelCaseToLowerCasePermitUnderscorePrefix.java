package com.sensorsdata.analytics.common.data;

import shaded.com.fasterxml.jackson.databind.PropertyNamingStrategy;

/**
 * field1 => field1
 * field_1 => field_1
 * field_One => field_one
 * field_One_ => field_one_
 * field_One__two => field_one__two
 * _field_One__two_ => _field_one__two_
 * 1 => 1
 * 2AA => 2_aa
 * 2_AA => 2_aa
 * 2_A_A => 2_a_a
 * 3BBCC => 3_bbcc
 */
public class CamelCaseToLowerCasePermitUnderscorePrefix extends PropertyNamingStrategy.PropertyNamingStrategyBase {

  /**
   * Lower-cases capitals and puts '_' before the first capital of a run, unless the output is
   * empty or already ends in '_'. One leading '_' is dropped during the scan and put back at the
   * end.
   */
  @Override
  public String translate(String input) {
    if (input == null) {
      return input;
    }

    int length = input.length();
    StringBuilder result = new StringBuilder(length * 2);
    int resultLength = 0;
    boolean wasPrevTranslated = false;
    boolean isSkipFirstUnderscore = false;

    // skip first '_'
    if (length > 0 && input.charAt(0) == '_') {
      isSkipFirstUnderscore = true;
    }

    for (int i = 0; i < length; i++) {
      char c = input.charAt(i);
      // Only index 0 is skipped, so in "__a" the second '_' is kept.
      if (i > 0 || c != '_') { // skip first starting underscore
        if (Character.isUpperCase(c)) {
          // wasPrevTranslated keeps a run of capitals together: "3BBCC" gives "3_bbcc", not
          // "3_b_b_c_c".
          if (!wasPrevTranslated && resultLength > 0 && result.charAt(resultLength - 1) != '_') {
            result.append('_');
            resultLength++;
          }
          c = Character.toLowerCase(c);
          wasPrevTranslated = true;
        } else {
          wasPrevTranslated = false;
        }

        result.append(c);
        resultLength++;
      }
    }

    // only build the result if anything besides a leading '_' remains
    if (resultLength > 0) {
      if (isSkipFirstUnderscore == true) {
        result.insert(0, '_');
      }
      return result.toString();
    }

    // Empty input or a lone "_" produces nothing in the scan and is returned as given.
    return input;
  }
}
