/*
 * Resolves simple slash-separated paths against a DOM tree, either to one node's text or to a list
 * of nodes or texts. The first real segment names the starting node and is never compared: the
 * Document overloads start at the root with index 1 (so "/ads/ad/title" reads title under ad under
 * the root), while the Node overloads start at the given node with index 0 (so "ad/title" reads
 * title under node). Each later segment picks children by name, ignoring case, and "name[n]" picks
 * the nth match counted from 1, with no bracket meaning the first. parseNode follows one match per
 * step, while parseNodeArray collects matches from every node at each level, with "[*]" keeping
 * all of them.
 */
package com.tencent.ads.utility;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {

    public static String getNodeTextValue(Document document, String xPath) {
        String[] pathArray = xPath.split("/");
        Element root = document.getDocumentElement();
        Node node = parseNode(root, pathArray, 1);
        return getNodeValue(node);
    }

    public static String getNodeTextValue(Node node, String xPath) {
        String[] pathArray = xPath.split("/");
        return getNodeValue(parseNode(node, pathArray, 0));
    }

    public static String[] getNodeTextValueArray(Document document, String xPath) {
        String[] pathArray = xPath.split("/");
        Element root = document.getDocumentElement();
        ArrayList<Node> tlist = new ArrayList<Node>();
        tlist.add(root);
        ArrayList<Node> nlist = parseNodeArray(tlist, pathArray, 1);
        String[] textArray = new String[nlist.size()];
        for (int i = 0, n = nlist.size(); i < n; i++) {
            textArray[i] = getNodeValue(nlist.get(i));
        }
        return textArray;
    }

    public static ArrayList<String> getNodeTextValueList(Node node,
            String xPath) {
        ArrayList<Node> nlist = getNodeList(node, xPath);
        ArrayList<String> tList = new ArrayList<String>();
        for (int i = 0, n = nlist.size(); i < n; i++) {
            tList.add(getNodeValue(nlist.get(i)));
        }
        return tList;
    }

    public static ArrayList<Node> getNodeList(Document document, String xPath) {
        String[] pathArray = xPath.split("/");
        Element root = document.getDocumentElement();
        ArrayList<Node> tlist = new ArrayList<Node>();
        tlist.add(root);
        return parseNodeArray(tlist, pathArray, 1);
    }

    public static ArrayList<Node> getNodeList(Node node, String xPath) {
        String[] pathArray = xPath.split("/");
        ArrayList<Node> tlist = new ArrayList<Node>();
        tlist.add(node);
        return parseNodeArray(tlist, pathArray, 0);
    }

    /**
     * Returns the first child's value, which is the text when that child is a text node; an
     * element child gives null, as does a null node or one with no children.
     */
    private static String getNodeValue(Node node) {
        String text = null;
        if (node != null && node.getFirstChild() != null) {
            text = node.getFirstChild().getNodeValue();
        }
        return text;
    }

    /**
     * Recursion stops once index reaches the last segment; any step with no matching child gives
     * null.
     */
    private static Node parseNode(Node node, String[] pathArray, int index) {
        if (node == null || index == pathArray.length - 1) {
            return node;
        }

        String path = pathArray[index + 1];
        String elemName = getElementName(path);
        int elemNo = getElementNumber(path);
        int tmpElemNo = 1;

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            if (item.getNodeName().equalsIgnoreCase(elemName)) {
                // A "[*]" segment gives -1, which this counter never reaches, so that step finds
                // nothing here.
                if (tmpElemNo == elemNo) {
                    return parseNode(item, pathArray, index + 1);
                }
                tmpElemNo++;
            }
        }
        return null;
    }

    private static ArrayList<Node> parseNodeArray(ArrayList<Node> nlist,
            String[] pathArray, int index) {
        // The list passed in is the result once every segment is used.
        if (index == pathArray.length - 1) {
            return nlist;
        }

        String path = pathArray[index + 1];
        String elemName = getElementName(path);
        int elemNo = getElementNumber(path);

        ArrayList<Node> tlist = new ArrayList<Node>();
        for (Node node : nlist) {
            NodeList nodes = node.getChildNodes();

            int tmpElemNo = 1;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                if (item.getNodeName().equalsIgnoreCase(elemName)) {
                    // A number picks that match under each parent, so "item[2]" over three parents
                    // can yield up to three nodes.
                    if (elemNo > 0) {
                        if (tmpElemNo == elemNo) {
                            tlist.add(item);
                            break;
                        }
                    } else {
                        tlist.add(item);
                    }
                    tmpElemNo++;
                }
            }
        }
        // An empty level returns at once, since deeper segments cannot match anything.
        if (tlist.size() > 0) {
            return parseNodeArray(tlist, pathArray, index + 1);
        }
        return tlist;
    }

    private static String getElementName(String path) {
        int index = path.indexOf("[");
        if (index == -1) {
            return path;
        }
        return path.substring(0, index);
    }

    /**
     * Returns 1 with no bracket and -1 for "*"; other contents must parse as an int, or parseInt
     * throws.
     */
    private static int getElementNumber(String path) {
        int index = path.indexOf("[");
        if (index == -1) {
            return 1;
        }
        int lastIndex = path.indexOf("]");
        String number = path.substring(index + 1, lastIndex);
        if (number.equals("*")) {
            return -1;
        }
        return Integer.parseInt(number);
    }

}
