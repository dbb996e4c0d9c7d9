package com.elrorio.inet.scp;

import java.util.Arrays;
import java.util.List;

public class CommandLine
{

    public final String path;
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
        return STRINGS[0] + path + '\'' + STRINGS[1] + options + '}';
    }

    public static boolean parseFlag;

    private static final String[] STRINGS;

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
}
