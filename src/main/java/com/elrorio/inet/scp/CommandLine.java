/*
 * Holds a parsed command as a path plus a list of options. The nested Formatter turns a text line
 * into a CommandLine: it checks the command name, splits option tokens into single-character
 * options, and takes the remainder of the line as the path. It also turns a CommandLine back into
 * text by joining the option values and quoting the path when it holds a space. Message texts and
 * the output pattern come from STRINGS arrays filled in static blocks. The shared static parseFlag
 * is read throughout Formatter and by AbstractOperation.
 */
package com.elrorio.inet.scp;

import com.elrorio.util.ByteStrings;
import com.elrorio.util.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

public class CommandLine
{

    /**
     * parse rejects a command whose input ends without a path, but the constructors accept null.
     */
    public final String path;
    /**
     * Stored as given, not copied. The varargs constructor wraps the array with Arrays.asList,
     * which is fixed-size and backed by that array.
     */
    public final List<CommandOption> options;

    public CommandLine(String aPath, List<CommandOption> anOptions)
    {
        path = aPath;
        options = anOptions;
    }

    public CommandLine(String aPath, CommandOption... anOptions)
    {
        this(aPath, Arrays.asList(anOptions));
    }

    @Override
    public String toString()
    {
        // The options are rendered through List.toString, inside the two labels and a closing
        // brace.
        return STRINGS[0] + path + '\'' + STRINGS[1] + options + '}';
    }

    /**
     * Shared static switch read at the start of the parsing, formatting, closing and transfer
     * methods. When it is set, their loops leave at the first check, and the end-of-stream tests
     * return the low bit of the raw read value.
     */
    public static boolean parseFlag;

    /**
     * Two labels used by toString: [0] comes before the path and [1] before the options.
     */
    private static final String[] STRINGS;

    /**
     * Builds each label with the same per-character XOR scheme as the other static blocks, using
     * this class's own five-key cycle.
     */
    static 
    {
        String strings[] = new String[2];
        String pathLabelSource = "";
        char pathLabelChars[] = pathLabelSource.toCharArray();
        int pathLabelLength = pathLabelChars.length;
        for(int index = 0; pathLabelLength > index; index++)
        {
            char ch = pathLabelChars[index];
            char key;
            switch(index % 5)
            {
            case 0: // '\0'
                key = '\022';
                break;

            case 1: // '\001'
                key = '\030';
                break;

            case 2: // '\002'
                key = 'I';
                break;

            case 3: // '\003'
                key = 'J';
                break;

            default:
                key = '\021';
                break;
            }
            pathLabelChars[index] = (char)(ch ^ key);
        }

        strings[0] = (new String(pathLabelChars)).intern();
        String optionsLabelSource = "";
        char optionsLabelChars[] = optionsLabelSource.toCharArray();
        int optionsLabelLength = optionsLabelChars.length;
        for(int index = 0; optionsLabelLength > index; index++)
        {
            char ch = optionsLabelChars[index];
            char key;
            switch(index % 5)
            {
            case 0: // '\0'
                key = '\022';
                break;

            case 1: // '\001'
                key = '\030';
                break;

            case 2: // '\002'
                key = 'I';
                break;

            case 3: // '\003'
                key = 'J';
                break;

            default:
                key = '\021';
                break;
            }
            optionsLabelChars[index] = (char)(ch ^ key);
        }

        strings[1] = (new String(optionsLabelChars)).intern();
        STRINGS = strings;
    }

    public static class Formatter
    {

        /**
         * Whether formatOptions puts STRINGS[0] between consecutive option values.
         */
        private final boolean useSeparator;

        public Formatter(boolean useSeparator)
        {
            this.useSeparator = useSeparator;
        }

        /**
         * The first token must equal the expected command name, ignoring case. An empty line
         * yields a null token and fails that check with "null" appended. Tokens accepted by
         * isOption are split into options. The first other token starts the path, and readValue
         * then takes everything left on the line.
         */
        public CommandLine parse(String line)
            throws IOException
        {
            boolean flag = CommandLine.parseFlag;
            StringReader reader = new StringReader(line);
            String name = readToken(reader);
            assertCommandName(name);
            List<CommandOption> options = Lists.newList();
            String path = null;
            String next;
            do
            {
                next = readToken(reader);
                // A null token means the input is exhausted, which ends the loop normally.
                if(isNull(next) || flag)
                    break;
                if(flag || isOption(next))
                {
                    parseOptions(next, options);
                } else
                {
                    // A second non-option token after the path is rejected with STRINGS[1]
                    // followed by that token.
                    if(path != null)
                        throw new IOException(STRINGS[1].concat(String.valueOf(next)));
                    path = readValue(next, reader);
                }
            } while(!flag);
            // After a normal end of input, the command must hold at least one option and a path,
            // or an IOException is thrown.
            if(isNull(next))
            {
                assertNotEmpty(options);
                assertPathPresent(path);
            }
            return new CommandLine(path, options);
        }

        public String format(CommandLine command)
        {
            String options = formatOptions(command.options);
            String path = quotePath(command.path);
            // Pattern STRINGS[3] receives the joined options first and the possibly quoted path
            // second.
            return String.format(STRINGS[3], new Object[] {
                options, path
            });
        }

        /**
         * Skips leading whitespace, then collects characters up to the next whitespace or the end.
         * The character that ends the token is consumed. For example, with "  ab cd" left, it
         * returns "ab" and leaves "cd". It returns null when the input holds nothing but
         * whitespace.
         */
        private String readToken(StringReader reader)
            throws IOException
        {
            boolean flag = CommandLine.parseFlag;
            StringBuilder token = new StringBuilder();
            int c;
            boolean stop;
            // skip leading whitespace
            while(true)
            {
                if(!isEndOfStream(c = reader.read()))
                {
                    stop = Character.isWhitespace((char)c);
                    if(flag)
                        break;
                    if(stop)
                        continue;
                }
                stop = isEndOfStream(c);
                break;
            }
            if(!flag && stop)
                return null;
            // Alternates between appending the current character and reading the next one, then
            // checking whether that next character continues the token.
            boolean collecting = !flag;
            while(true)
            {
                if(collecting)
                {
                    token.append((char)c);
                    c = reader.read();
                    stop = isEndOfStream(c);
                    collecting = false;
                } else
                if(!stop && !Character.isWhitespace((char)c))
                {
                    collecting = true;
                } else
                {
                    if(!flag && token.length() <= 0)
                        return null;
                    return token.toString();
                }
            }
        }

        /**
         * Decides by a prefix match on the token.
         */
        private boolean isOption(String value)
        {
            return value.startsWith("");
        }

        private void parseOptions(String value, List<CommandOption> options)
        {
            boolean flag = CommandLine.parseFlag;
            // Index 0 is the prefix itself and is skipped, so each later character is one option.
            int i = 1;
            while(i < value.length()) 
            {
                char c = value.charAt(i);
                try
                {
                    options.add(CommandOption.valueOf(c));
                }
                catch(Exception e) { }
                i++;
                if(flag)
                    break;
            }
        }

        /**
         * Rebuilds the path as the token, one space, and every remaining character, then trims it
         * and strips the wrapping delimiters through ByteStrings.unwrap. The added space stands in
         * for the whitespace readToken consumed, so "a  b" keeps both of its spaces.
         */
        private String readValue(String value, StringReader reader)
            throws IOException
        {
            boolean flag = CommandLine.parseFlag;
            StringBuilder builder = new StringBuilder(value);
            builder.append(' ');
            do
            {
                int c;
                if(!isEndOfStream(c = reader.read()))
                {
                    builder.append((char)c);
                    if(!flag)
                        continue;
                }
                break;
            } while(true);
            return ByteStrings.unwrap(builder.toString().trim(), "", "");
        }

        private void assertCommandName(String commandName)
            throws IOException
        {
            // Case-insensitive, and a null name simply fails the comparison.
            if(!STRINGS[5].equalsIgnoreCase(commandName))
                throw new IOException(STRINGS[6]
                    .concat(String.valueOf(commandName)));
            else
                return;
        }

        private void assertNotEmpty(List<CommandOption> options)
            throws IOException
        {
            if(options.isEmpty())
                throw new IOException(STRINGS[2]);
            else
                return;
        }

        private void assertPathPresent(String path)
            throws IOException
        {
            if(path == null)
                throw new IOException(STRINGS[4]);
            else
                return;
        }

        private boolean isEndOfStream(int c)
        {
            int value = c;
            // read returns -1 at the end of input. That value maps to 1 and anything else to 0,
            // and the low bit is then tested.
            if(!CommandLine.parseFlag)
                value = value == -1 ? 1 : 0;
            return (value & 1) != 0;
        }

        private boolean isNull(String value)
        {
            return value == null;
        }

        private String formatOptions(List<CommandOption> options)
        {
            boolean flag = CommandLine.parseFlag;
            StringBuilder builder = new StringBuilder("");
            int count = 0;
            for(CommandOption option : options)
            {
                if(!flag)
                {
                    // The separator goes before every value except the first. With values a, b and
                    // c, the result is a, separator, b, separator, c, or "abc" when useSeparator
                    // is false.
                    if(count++ > 0 && useSeparator)
                        builder.append(STRINGS[0]);
                    builder.append(option.value);
                }
                if(flag)
                    break;
            }

            return builder.toString();
        }

        private String quotePath(String path)
        {
            String str = path;
            // Only a path containing a space is wrapped in the delimiters. A null path fails with
            // NullPointerException at contains.
            if(!CommandLine.parseFlag)
                if(!path.contains(" "))
                    str = path;
                else
                    str = "" + path + "";
            return str;
        }

        /**
         * Seven texts, indexed by use: [0] separator, [1] duplicate-path error, [2] no-options
         * error, [3] output pattern, [4] missing-path error, [5] expected command name, [6]
         * wrong-command error prefix.
         */
        private static final String[] STRINGS;

        /**
         * The same per-character XOR scheme as the other static blocks, with this class's own
         * five-key cycle.
         */
        static 
        {
            String strings[] = new String[7];
            String separatorSource = "";
            char separatorChars[] = separatorSource.toCharArray();
            int separatorLength = separatorChars.length;
            for(int index = 0; separatorLength > index; index++)
            {
                char ch = separatorChars[index];
                char key;
                switch(index % 5)
                {
                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = 'T';
                    break;

                case 2: // '\002'
                    key = '!';
                    break;

                case 3: // '\003'
                    key = 'M';
                    break;

                default:
                    key = 'y';
                    break;
                }
                separatorChars[index] = (char)(ch ^ key);
            }

            strings[0] = (new String(separatorChars)).intern();
            String duplicatePathSource = "";
            char duplicatePathChars[] = duplicatePathSource.toCharArray();
            int duplicatePathLength = duplicatePathChars.length;
            for(int index = 0; duplicatePathLength > index; index++)
            {
                char ch = duplicatePathChars[index];
                char key;
                switch(index % 5)
                {
                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = 'T';
                    break;

                case 2: // '\002'
                    key = '!';
                    break;

                case 3: // '\003'
                    key = 'M';
                    break;

                default:
                    key = 'y';
                    break;
                }
                duplicatePathChars[index] = (char)(ch ^ key);
            }

            strings[1] = (new String(duplicatePathChars)).intern();
            String noOptionsSource = "";
            char noOptionsChars[] = noOptionsSource.toCharArray();
            int noOptionsLength = noOptionsChars.length;
            for(int index = 0; noOptionsLength > index; index++)
            {
                char ch = noOptionsChars[index];
                char key;
                switch(index % 5)
                {
                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = 'T';
                    break;

                case 2: // '\002'
                    key = '!';
                    break;

                case 3: // '\003'
                    key = 'M';
                    break;

                default:
                    key = 'y';
                    break;
                }
                noOptionsChars[index] = (char)(ch ^ key);
            }

            strings[2] = (new String(noOptionsChars)).intern();
            String patternSource = "";
            char patternChars[] = patternSource.toCharArray();
            int patternLength = patternChars.length;
            for(int index = 0; patternLength > index; index++)
            {
                char ch = patternChars[index];
                char key;
                switch(index % 5)
                {
                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = 'T';
                    break;

                case 2: // '\002'
                    key = '!';
                    break;

                case 3: // '\003'
                    key = 'M';
                    break;

                default:
                    key = 'y';
                    break;
                }
                patternChars[index] = (char)(ch ^ key);
            }

            strings[3] = (new String(patternChars)).intern();
            String noPathSource = "";
            char noPathChars[] = noPathSource.toCharArray();
            int noPathLength = noPathChars.length;
            for(int index = 0; noPathLength > index; index++)
            {
                char ch = noPathChars[index];
                char key;
                switch(index % 5)
                {
                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = 'T';
                    break;

                case 2: // '\002'
                    key = '!';
                    break;

                case 3: // '\003'
                    key = 'M';
                    break;

                default:
                    key = 'y';
                    break;
                }
                noPathChars[index] = (char)(ch ^ key);
            }

            strings[4] = (new String(noPathChars)).intern();
            String commandNameSource = "";
            char commandNameChars[] = commandNameSource.toCharArray();
            int commandNameLength = commandNameChars.length;
            for(int index = 0; commandNameLength > index; index++)
            {
                char ch = commandNameChars[index];
                char key;
                switch(index % 5)
                {
                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = 'T';
                    break;

                case 2: // '\002'
                    key = '!';
                    break;

                case 3: // '\003'
                    key = 'M';
                    break;

                default:
                    key = 'y';
                    break;
                }
                commandNameChars[index] = (char)(ch ^ key);
            }

            strings[5] = (new String(commandNameChars)).intern();
            String wrongCommandSource = "";
            char wrongCommandChars[] = wrongCommandSource.toCharArray();
            int wrongCommandLength = wrongCommandChars.length;
            for(int index = 0; wrongCommandLength > index; index++)
            {
                char ch = wrongCommandChars[index];
                char key;
                switch(index % 5)
                {
                case 0: // '\0'
                    key = '5';
                    break;

                case 1: // '\001'
                    key = 'T';
                    break;

                case 2: // '\002'
                    key = '!';
                    break;

                case 3: // '\003'
                    key = 'M';
                    break;

                default:
                    key = 'y';
                    break;
                }
                wrongCommandChars[index] = (char)(ch ^ key);
            }

            strings[6] = (new String(wrongCommandChars)).intern();
            STRINGS = strings;
        }
    }
}
