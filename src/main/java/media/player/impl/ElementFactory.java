/*
 * Builds scene elements from decoded MediaRequest records. createByType maps a numeric type code
 * to one of fourteen element classes and instantiates it through its no-argument constructor.
 * decode then reads as many fields from the request as TypeInfo reports for that type and hands
 * them to setChildStates. decodeItem creates lighter nodes chosen by the request's kind and fills
 * them straight from the request.
 */
package media.player.impl;

public class ElementFactory
{
    /**
     * Unknown codes leave the class null and return null; a failing newInstance also gives null
     * rather than an exception.
     */
    private static BaseElement createByType(final int n) {
        Class elementClass = null;
        try {
            switch (n) {
                case 53: {
                    elementClass = SwitchGroup.class;
                    break;
                }
                case 11: {
                    elementClass = StateElement.class;
                    break;
                }
                case 8: {
                    elementClass = AudioSourceNode.class;
                    break;
                }
                case 80: {
                    elementClass = MediaInfoContainer.class;
                    break;
                }
                case 112: {
                    elementClass = MediaNode.class;
                    break;
                }
                case 2: {
                    elementClass = SampleTableContainer.class;
                    break;
                }
                case 64: {
                    elementClass = PriorityGroup.class;
                    break;
                }
                case 90: {
                    elementClass = TypeSelector.class;
                    break;
                }
                case 60: {
                    elementClass = TrackContainer.class;
                    break;
                }
                case 4: {
                    elementClass = TrackHandler.class;
                    break;
                }
                case 94: {
                    elementClass = FilterGroup2.class;
                    break;
                }
                case 99: {
                    elementClass = SimpleNode.class;
                    break;
                }
                case 113: {
                    elementClass = SoundGroup.class;
                    break;
                }
                case 82: {
                    elementClass = MediaHandler.class;
                    break;
                }
            }
        }
        catch (Exception ex) {
            elementClass = null;
        }
        BaseElement element = null;
        if (elementClass != null) {
            try {
                element = (BaseElement)elementClass.newInstance();
            }
            catch (Exception ex2) {
                element = null;
            }
        }
        return element;
    }
    
    /**
     * Returns null for an unknown type. Every child needs a field, so the TypeInfo count must
     * cover each child of the chosen class; otherwise setChildStates throws, the exception is
     * swallowed and the partly filled element is still returned.
     */
    public static BaseElement decode(final MediaRequest mediaRequest) {
        final int type = mediaRequest.getType();
        final BaseElement element = createByType(type);
        try {
            if (element != null) {
                final int count = TypeInfo.getFieldCount(mediaRequest.getType());
                final Sample[] array = new Sample[count];
                for (int i = 0; i < count; ++i) {
                    array[i] = mediaRequest.getField(i);
                }
                element.setChildStates(array);
                return element;
            }
        }
        catch (Exception ex) {}
        return element;
    }
    
    private static BaseNode decodeSpecial(final MediaRequest mediaRequest) {
        mediaRequest.getType();
        decode(mediaRequest);
        mediaRequest.getFlags();
        mediaRequest.getLength();
        mediaRequest.getId();
        return null;
    }
    
    /**
     * Kinds 27, 0, 3 and 1 create a node with no owner and fill it from the request. Kind 30
     * returns decodeSpecial's result directly without that step, and any other kind returns null.
     */
    public static BaseNode decodeItem(final MediaRequest mediaRequest) {
        Object o = null;
        switch (mediaRequest.getKind()) {
            case 27: {
                o = new ListNode(null, -1, -1, -1, null);
                break;
            }
            case 0: {
                o = new SlotNode(null, -1, -1, -1, null);
                break;
            }
            case 30: {
                o = decodeSpecial(mediaRequest);
                return (BaseNode)o;
            }
            case 3: {
                o = new ElementNode(null, -1, -1, -1, null);
                break;
            }
            case 1: {
                o = new Child(null, -1, -1, -1, null);
                break;
            }
        }
        if (o != null) {
            ((AbstractNode)o).applyValue(mediaRequest);
        }
        return (BaseNode)o;
    }
}
