/*
 * Supplies JLine tab completions for the console prompt. With no animation queued, it asks the
 * registry for commands matching the typed line and offers the word of each command's pattern at
 * the cursor's word position, expanding placeholder words into the suggestions registered for that
 * argument. While an animation runs, it offers the completions of the head animation's next
 * question instead.
 */
package de.tordalor.core.console;

import de.tordalor.core.command.Argument;
import de.tordalor.core.command.CommandDescription;
import de.tordalor.core.command.CommandMethodPair;
import de.tordalor.core.command.CommandRegistry;
import de.tordalor.core.console.animation.AnimationQuestion;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.Nullable;
import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;
import org.jline.utils.AttributedString;

@Getter
@AllArgsConstructor
public class CommandCompleter implements Completer {

    CommandRegistry commandRegistry;
    Console console;

    @Override
    public void complete(LineReader reader, ParsedLine commandLine, List<Candidate> candidates) {
        final String line = commandLine.line();

        if (console.getConsoleAnimations().isEmpty()) {
            // Counts the words before the last one: a blank line or "give" gives 0 and "give p"
            // gives 1, while "give " also gives 0 because split drops the trailing empty string,
            // which is why the trailing-space branch reads index wordIndex + 1.
            final int wordIndex = line.isBlank() ? 0 : line.split(" ").length - 1;
            List<CommandMethodPair> commandsForCompletion = commandRegistry.getCommandsWithInput(line);

            for (CommandMethodPair commandMethodePair : commandsForCompletion) {
                // A trailing space means the current word is complete, so the suggestion comes
                // from the next position, wordIndex + 1.
                if (line.endsWith(" ") && commandMethodePair.getCommandList().length > wordIndex) {
                    // A command without a next word is skipped.
                    if (commandMethodePair.getCommandList().length <= wordIndex + 1) continue;

                    String s = commandMethodePair.getCommandList()[wordIndex + 1];
                    // Words containing < or > are placeholders, so the argument's registered
                    // suggestions are offered instead of the pattern word itself.
                    if (s.contains("<") || s.contains(">")) addSuggestionsForParameters(candidates, commandMethodePair, s);
                    else addSuggestion(candidates, s, commandMethodePair.getDescription());
                } else {
                    if (commandMethodePair.getCommandList().length <= wordIndex) return;
                    // This is the word being typed, matched by position in the command's pattern.
                    final String comp = commandMethodePair.getCommandList()[wordIndex];

                    // A word already equal to the whole trimmed line is not offered again, so a
                    // fully typed one-word command gets no suggestion of itself.
                    if (comp.contains("<") || comp.contains(">")) addSuggestionsForParameters(candidates, commandMethodePair, comp);
                    else if (!comp.equalsIgnoreCase(line.trim())) addSuggestion(candidates, comp, commandMethodePair.getDescription());
                }
            }
        } else {
            AnimationQuestion<?> question = console.getConsoleAnimations().peek().peekNextQuestion();
            // Without a question or a completion list there are no candidates.
            if (question == null || question.getCompletions() == null) return;

            // Filtering is a case-insensitive prefix match against the whole line, and a blank
            // line keeps every completion.
            Arrays.stream(question.getCompletions())
                    .filter(Objects::nonNull)
                    .filter(t -> line.isBlank() || t.getCompletion().toLowerCase().startsWith(line.toLowerCase()))
                    .forEach(t -> addSuggestion(candidates, t.getCompletion(), t.getDescription()));
        }
    }

    private void addSuggestion(List<Candidate> candidates, @NonNull String comp, @Nullable String desc) {
        // The inserted value has ANSI codes stripped while the menu shows the colored text; the
        // final true marks the candidate complete, so JLine appends a space after it.
        candidates.add(new Candidate(AttributedString.stripAnsi(comp), comp, null, desc, null, null, true));
    }

    private void addSuggestion(List<Candidate> candidates, @NonNull String comp, @Nullable CommandDescription desc) {
        candidates.add(new Candidate(AttributedString.stripAnsi(comp), comp, null, desc == null ? null : desc.value(), null, null, true));
    }

    private void addSuggestionsForParameters(List<Candidate> candidates, CommandMethodPair commandMethodePair, String comp) {
        // Strips the angle brackets, so "<player>" matches an argument whose value is "player".
        // Each non-blank suggestions key is then looked up in the registry, and every result is
        // offered with the command's description.
        commandMethodePair.getArgumentOrder().keySet().stream()
                .filter(argument -> argument.value().equals(comp.replace("<", "").replace(">", "")))
                .map(Argument::suggestions)
                .filter(sug -> !sug.isBlank())
                .toList()
                .forEach(sug ->
                        getCommandRegistry().getFieldSuggestions(sug).forEach(s -> addSuggestion(candidates, s, commandMethodePair.getDescription())));
    }
}
