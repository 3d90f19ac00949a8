/*
 * Expands %name% references in text from a name-to-value map. Unknown names are left as they are,
 * %% becomes a single %, and Secret values can be masked. A caller-supplied function turns each
 * known value into text; the default is ValueCoercion.asOutputString.
 */
package com.alneren.compiler;

import hudson.util.Secret;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InlineVariables {

   private static final Pattern PERCENT_ENCLOSED_VARIABLE = Pattern.compile("%([^%]*)%");

   private final Map<String, Object> variables;
   private final boolean hidePasswords;

   public InlineVariables(Map<String, Object> variables, boolean hidePasswords) {
      this.variables = variables;
      this.hidePasswords = hidePasswords;
   }

   public String expand(String input) {
      return expand(input, (name, value) -> ValueCoercion.asOutputString(value));
   }

   public String expand(String input, BiFunction<String, Object, String> postProcessor) {
      Matcher matcher = PERCENT_ENCLOSED_VARIABLE.matcher(input);
      if (!matcher.find()) {
         return input;
      }

      int inputStart = 0;
      StringBuffer output = new StringBuffer();
      do {
         String parameterName = matcher.group(1);
         if (parameterName.isEmpty()) {
            // An empty name means %% was found, and it is written as one literal %.
            matcher.appendReplacement(output, "%");
            continue;
         }

         if (!variables.containsKey(parameterName)) {
            matcher.appendReplacement(output, "%");
            // For an unknown name only the opening % is consumed. The matcher restarts just after
            // it, so the closing % can open the next reference: with x unknown, "a %x% b %y%"
            // keeps "%x%" and still expands y.
            inputStart += matcher.start() + 1;
            matcher.reset(input.substring(inputStart));
            continue;
         }

         Object parameter = variables.get(parameterName);
         if (parameter == null) {
            parameter = "";
         }

         if (parameter instanceof Secret && hidePasswords) {
            parameter = "*****";
         }

         String parameterValue = postProcessor.apply(parameterName, parameter);
         // Appending the value separately keeps any $ or \ in it from being read by
         // appendReplacement as a group reference.
         matcher.appendReplacement(output, "");
         output.append(parameterValue);
      } while (matcher.find());

      matcher.appendTail(output);
      return output.toString();
   }
}
