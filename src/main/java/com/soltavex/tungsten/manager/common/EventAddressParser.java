package com.soltavex.tungsten.manager.common;

import com.soltavex.tungsten.manager.exception.ManagerException;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class EventAddressParser
{
    static Logger       logger           = Logger.getLogger(EventAddressParser.class);
    private static int URL_START_LENGTH  = EventAddress.URL_START.length();

    /**
     * parse a string representation of an EventAddress and return a
     * ParsedEventAddress
     * 
     * @see ParsedEventAddress
     */
    public static ParsedEventAddress parse(String address)
            throws ManagerException
    {
        // A string-only address carries no request, so the result is tagged with -1.
        return parse(address, -1);
    }

    /**
     * Parse a string representation of an EventAddress and return a
     * ParsedEventAddress. The method also tags the result with the
     * clientRequestID provided.
     * 
     * @see ParsedEventAddress
     */
    private static ParsedEventAddress parse(String address, long requestID)
            throws ManagerException
    {

        // check if the address start's with resource:// and strip it off
        if (address.contains(EventAddress.URL_START))
        {
            // Removes the first URL_START_LENGTH characters, which is the prefix when the address
            // begins with it.
            address = address.substring(
                    URL_START_LENGTH, address.length());
            logger.debug("eventAddress after removing url: " + address);
        }

        // Address should start with something like [groupName]
        if (address.contains("//"))
        {
            // This check runs after the prefix is gone, so a doubled slash inside the address,
            // meaning an empty element such as "g//r", is rejected. The tokenizer below would
            // otherwise merge it silently.
            throw new ManagerException(ManagerException.Type.MALFORMED_URL,
                    "unexpected // delimiter");
        }

        // StringTokenizer returns no empty tokens, so leading or trailing slashes are simply
        // dropped.
        StringTokenizer st = new StringTokenizer(address,
                EventAddress.SEPARATOR);
        // The count is taken once before the loop, so the switch below picks the layout by the
        // total number of tokens, not by the tokens still left.
        int tokenCount = st.countTokens();

        String groupName = null;
        String memberName = null;
        String resourceName = null;
        String fileAddress = null;

        // An empty address, or one made only of slashes, has no tokens.
        if (tokenCount == 0)
        {
            throw new ManagerException(ManagerException.Type.MALFORMED_URL,
                    "unexpected number of tokens");
        }

        int tokenNumber = 0;
        String token;

        while (st.hasMoreTokens())
        {

            token = st.nextToken();

            switch (tokenCount)
            {
                case 0 :
                    throw new ManagerException(
                            ManagerException.Type.MALFORMED_URL,
                            "unexpected number of tokens");
                // One token, e.g. "r": group and member become "*" and r is the resource.
                case 1 :
                    groupName = EventAddress.ALL;
                    memberName = EventAddress.ALL;
                    resourceName = token;
                    break;
                // Two tokens, e.g. "m/r": group is "*", member is m and resource is r.
                case 2 :
                    if (tokenNumber == 0)
                    {
                        groupName = EventAddress.ALL;
                        memberName = token;
                    }
                    else if (tokenNumber == 1)
                    {
                        resourceName = token;
                    }
                    else
                    {
                        throw new ManagerException(
                                ManagerException.Type.MALFORMED_URL,
                                "unexpected number of tokens");
                    }
                    break;
                // Three tokens map in order to group, member and resource.
                case 3 :
                    if (tokenNumber == 0)
                    {
                        groupName = token;
                    }
                    else if (tokenNumber == 1)
                    {
                        memberName = token;
                    }
                    else if (tokenNumber == 2)
                    {
                        resourceName = token;
                    }
                    else
                    {
                        throw new ManagerException(
                                ManagerException.Type.MALFORMED_URL,
                                "unexpected number of tokens");
                    }
                    break;
                // With four or more tokens, the first three map as above and the rest are rejoined
                // with "/", so "g/m/r/dir/f.txt" gives fileAddress "dir/f.txt".
                default :
                    if (tokenNumber == 0)
                    {
                        groupName = token;
                    }
                    else if (tokenNumber == 1)
                    {
                        memberName = token;

                    }
                    else if (tokenNumber == 2)
                    {
                        resourceName = token;
                    }
                    else
                    {

                        if (fileAddress == null)
                        {
                            fileAddress = token;
                        }
                        else
                        {
                            fileAddress = fileAddress + "/" + token;
                        }
                    }
                    break;
            }

            tokenNumber++;

        }

        // The address text gives no member UUID, so it is passed as null.
        ParsedEventAddress parsedEventAddress = new ParsedEventAddress(
                groupName, memberName, null, resourceName, fileAddress,
                requestID);

        return parsedEventAddress;
    }

    /**
     * parse a string representation of an EventAddress and return a
     * ParsedEventAddress
     * 
     * @see ParsedEventAddress
     */
    public static ParsedEventAddress parse(EventAddress eventAddr)
            throws ManagerException
    {
        // The EventAddress's request ID is carried into the result as its client request ID.
        String address = eventAddr.getAddress();
        long requestID = eventAddr.getRequestID();

        return parse(address, requestID);
    }

    /**
     * 
     * This is a syntactic checker of the address, it does not verify that the
     * address is correct from a logical perspective in terms of the system
     * structure.
     * 
     * address= <groupName>/<memberName>/<resourceName>/<fileAddress>
     * 
     * If the address is invalid, a ManagerException is thrown
     */

    public static void isValidAddress(EventAddress eventAddr)
            throws ManagerException
    {

        // The parsed result is discarded; an address counts as valid when parse throws no
        // ManagerException.
        parse(eventAddr);
    }

}
