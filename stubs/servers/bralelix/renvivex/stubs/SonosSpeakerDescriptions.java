// Part of the stand-in Sonos speaker (see SonosSpeakerServer): its device description and the
// service descriptions (SCPD) of AVTransport, RenderingControl and ZoneGroupTopology.
package bralelix.renvivex.stubs;

/**
 * XML documents a ZonePlayer serves. Only the actions the stand-in answers are declared.
 */
final class SonosSpeakerDescriptions {

    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String ZONE_GROUP_TOPOLOGY = "urn:schemas-upnp-org:service:ZoneGroupTopology:1";

    static final String DESCRIPTION_PATH = "/xml/device_description.xml";
    static final String AV_TRANSPORT_SCPD_PATH = "/xml/AVTransport1.xml";
    static final String RENDERING_CONTROL_SCPD_PATH = "/xml/RenderingControl1.xml";
    static final String ZONE_GROUP_TOPOLOGY_SCPD_PATH = "/xml/ZoneGroupTopology1.xml";
    static final String AV_TRANSPORT_CONTROL_PATH = "/MediaRenderer/AVTransport/Control";
    static final String RENDERING_CONTROL_CONTROL_PATH = "/MediaRenderer/RenderingControl/Control";
    static final String ZONE_GROUP_TOPOLOGY_CONTROL_PATH = "/ZoneGroupTopology/Control";

    private SonosSpeakerDescriptions() {
    }

    /**
     * The description lists only ZoneGroupTopology at the root and one MediaRenderer sub-device
     * carrying RenderingControl and AVTransport. A real ZonePlayer also has a MediaServer
     * sub-device and root services such as DeviceProperties, AlarmClock and GroupManagement. The
     * model number and software version are fixed values here.
     */
    static String deviceDescription(String uid, String roomName, String host, String baseUrl) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType>\n"
                + "<friendlyName>" + SonosSpeakerServer.escape(host) + " - Sonos Stand-in</friendlyName>\n"
                + "<manufacturer>Sonos, Inc.</manufacturer>\n"
                + "<modelNumber>S0</modelNumber>\n"
                + "<modelDescription>Sonos stand-in ZonePlayer</modelDescription>\n"
                + "<modelName>Sonos Stand-in</modelName>\n"
                + "<modelURL>" + SonosSpeakerServer.escape(baseUrl) + "/</modelURL>\n"
                + "<softwareVersion>1.0</softwareVersion>\n"
                + "<roomName>" + SonosSpeakerServer.escape(roomName) + "</roomName>\n"
                + "<displayName>Stand-in</displayName>\n"
                + "<UDN>uuid:" + uid + "</UDN>\n"
                + "<serviceList>\n"
                + service(ZONE_GROUP_TOPOLOGY, "ZoneGroupTopology", ZONE_GROUP_TOPOLOGY_CONTROL_PATH,
                "/ZoneGroupTopology/Event", ZONE_GROUP_TOPOLOGY_SCPD_PATH)
                + "</serviceList>\n"
                + "<deviceList>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
                + "<friendlyName>" + SonosSpeakerServer.escape(roomName) + " - Sonos Stand-in Media Renderer</friendlyName>\n"
                + "<manufacturer>Sonos, Inc.</manufacturer>\n"
                + "<modelNumber>S0</modelNumber>\n"
                + "<modelName>Sonos Stand-in</modelName>\n"
                + "<UDN>uuid:" + uid + "_MR</UDN>\n"
                + "<serviceList>\n"
                + service(RENDERING_CONTROL, "RenderingControl", RENDERING_CONTROL_CONTROL_PATH,
                "/MediaRenderer/RenderingControl/Event", RENDERING_CONTROL_SCPD_PATH)
                + service(AV_TRANSPORT, "AVTransport", AV_TRANSPORT_CONTROL_PATH,
                "/MediaRenderer/AVTransport/Event", AV_TRANSPORT_SCPD_PATH)
                + "</serviceList>\n"
                + "</device>\n"
                + "</deviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private static String service(String type, String id, String control, String event, String scpd) {
        return "<service><serviceType>" + type + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
                + "<controlURL>" + control + "</controlURL>"
                + "<eventSubURL>" + event + "</eventSubURL>"
                + "<SCPDURL>" + scpd + "</SCPDURL></service>\n";
    }

    private static String scpd(String actions, String variables) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<actionList>\n" + actions + "</actionList>\n"
                + "<serviceStateTable>\n" + variables + "</serviceStateTable>\n"
                + "</scpd>\n";
    }

    /** args: name, direction ("in"/"out"), related state variable, repeated. */
    private static String action(String name, String... args) {
        StringBuilder sb = new StringBuilder("<action><name>").append(name).append("</name>");
        if (args.length > 0) {
            sb.append("<argumentList>");
            for (int i = 0; i < args.length; i += 3) {
                sb.append("<argument><name>").append(args[i]).append("</name><direction>").append(args[i + 1])
                        .append("</direction><relatedStateVariable>").append(args[i + 2])
                        .append("</relatedStateVariable></argument>");
            }
            sb.append("</argumentList>");
        }
        return sb.append("</action>\n").toString();
    }

    private static String variable(String name, String type, boolean events, String... allowed) {
        StringBuilder sb = new StringBuilder("<stateVariable sendEvents=\"").append(events ? "yes" : "no")
                .append("\"><name>").append(name).append("</name><dataType>").append(type).append("</dataType>");
        if (allowed.length > 0) {
            sb.append("<allowedValueList>");
            for (String value : allowed) {
                sb.append("<allowedValue>").append(value).append("</allowedValue>");
            }
            sb.append("</allowedValueList>");
        }
        return sb.append("</stateVariable>\n").toString();
    }

    private static String range(String name, String type, int min, int max) {
        return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType>"
                + "<allowedValueRange><minimum>" + min + "</minimum><maximum>" + max + "</maximum><step>1</step>"
                + "</allowedValueRange></stateVariable>\n";
    }

    /**
     * Declares ten AVTransport actions. A real ZonePlayer's AVTransport SCPD also declares queue
     * and track actions such as AddURIToQueue, Next and Previous, which a client reading this
     * document will not find.
     */
    static String avTransportScpd() {
        String id = "A_ARG_TYPE_InstanceID";
        return scpd(
                action("SetAVTransportURI", "InstanceID", "in", id, "CurrentURI", "in", "AVTransportURI",
                        "CurrentURIMetaData", "in", "AVTransportURIMetaData")
                        + action("SetNextAVTransportURI", "InstanceID", "in", id, "NextURI", "in", "NextAVTransportURI",
                        "NextURIMetaData", "in", "NextAVTransportURIMetaData")
                        + action("GetMediaInfo", "InstanceID", "in", id,
                        "NrTracks", "out", "NumberOfTracks",
                        "MediaDuration", "out", "CurrentMediaDuration",
                        "CurrentURI", "out", "AVTransportURI",
                        "CurrentURIMetaData", "out", "AVTransportURIMetaData",
                        "NextURI", "out", "NextAVTransportURI",
                        "NextURIMetaData", "out", "NextAVTransportURIMetaData",
                        "PlayMedium", "out", "PlaybackStorageMedium",
                        "RecordMedium", "out", "RecordStorageMedium",
                        "WriteStatus", "out", "RecordMediumWriteStatus")
                        + action("GetTransportInfo", "InstanceID", "in", id,
                        "CurrentTransportState", "out", "TransportState",
                        "CurrentTransportStatus", "out", "TransportStatus",
                        "CurrentSpeed", "out", "TransportPlaySpeed")
                        + action("GetPositionInfo", "InstanceID", "in", id,
                        "Track", "out", "CurrentTrack",
                        "TrackDuration", "out", "CurrentTrackDuration",
                        "TrackMetaData", "out", "CurrentTrackMetaData",
                        "TrackURI", "out", "CurrentTrackURI",
                        "RelTime", "out", "RelativeTimePosition",
                        "AbsTime", "out", "AbsoluteTimePosition",
                        "RelCount", "out", "RelativeCounterPosition",
                        "AbsCount", "out", "AbsoluteCounterPosition")
                        + action("Stop", "InstanceID", "in", id)
                        + action("Play", "InstanceID", "in", id, "Speed", "in", "TransportPlaySpeed")
                        + action("Pause", "InstanceID", "in", id)
                        + action("Seek", "InstanceID", "in", id, "Unit", "in", "A_ARG_TYPE_SeekMode",
                        "Target", "in", "A_ARG_TYPE_SeekTarget")
                        + action("BecomeCoordinatorOfStandaloneGroup", "InstanceID", "in", id,
                        "DelegatedGroupCoordinatorID", "out", "A_ARG_TYPE_MemberID",
                        "NewGroupID", "out", "A_ARG_TYPE_GroupID"),
                variable("TransportState", "string", false,
                        "STOPPED", "PLAYING", "PAUSED_PLAYBACK", "TRANSITIONING", "NO_MEDIA_PRESENT")
                        + variable("TransportStatus", "string", false, "OK", "ERROR_OCCURRED")
                        + variable("PlaybackStorageMedium", "string", false, "NONE", "NETWORK")
                        + variable("RecordStorageMedium", "string", false, "NOT_IMPLEMENTED")
                        + variable("RecordMediumWriteStatus", "string", false, "NOT_IMPLEMENTED")
                        + variable("TransportPlaySpeed", "string", false, "1")
                        + variable("NumberOfTracks", "ui4", false)
                        + variable("CurrentTrack", "ui4", false)
                        + variable("CurrentTrackDuration", "string", false)
                        + variable("CurrentMediaDuration", "string", false)
                        + variable("CurrentTrackMetaData", "string", false)
                        + variable("CurrentTrackURI", "string", false)
                        + variable("AVTransportURI", "string", false)
                        + variable("AVTransportURIMetaData", "string", false)
                        + variable("NextAVTransportURI", "string", false)
                        + variable("NextAVTransportURIMetaData", "string", false)
                        + variable("RelativeTimePosition", "string", false)
                        + variable("AbsoluteTimePosition", "string", false)
                        + variable("RelativeCounterPosition", "i4", false)
                        + variable("AbsoluteCounterPosition", "i4", false)
                        + variable("LastChange", "string", true)
                        + variable("A_ARG_TYPE_SeekMode", "string", false, "TRACK_NR", "REL_TIME", "TIME_DELTA")
                        + variable("A_ARG_TYPE_SeekTarget", "string", false)
                        + variable("A_ARG_TYPE_InstanceID", "ui4", false)
                        + variable("A_ARG_TYPE_MemberID", "string", false)
                        + variable("A_ARG_TYPE_GroupID", "string", false));
    }

    /**
     * Only the mute and volume actions are declared. A real ZonePlayer's RenderingControl also
     * offers actions such as GetBass, SetBass and SetRelativeVolume.
     */
    static String renderingControlScpd() {
        String id = "A_ARG_TYPE_InstanceID";
        String channel = "A_ARG_TYPE_Channel";
        return scpd(
                action("GetMute", "InstanceID", "in", id, "Channel", "in", channel, "CurrentMute", "out", "Mute")
                        + action("SetMute", "InstanceID", "in", id, "Channel", "in", channel, "DesiredMute", "in", "Mute")
                        + action("GetVolume", "InstanceID", "in", id, "Channel", "in", channel, "CurrentVolume", "out", "Volume")
                        + action("SetVolume", "InstanceID", "in", id, "Channel", "in", channel, "DesiredVolume", "in", "Volume"),
                variable("Mute", "boolean", false)
                        + range("Volume", "ui2", 0, 100)
                        + variable("LastChange", "string", true)
                        + variable(channel, "string", false, "Master", "LF", "RF")
                        + variable(id, "ui4", false));
    }

    /**
     * Declares a single action. A real ZonePlayer's ZoneGroupTopology also declares further
     * actions such as GetZoneGroupAttributes.
     */
    static String zoneGroupTopologyScpd() {
        return scpd(
                action("GetZoneGroupState", "ZoneGroupState", "out", "ZoneGroupState"),
                variable("ZoneGroupState", "string", true));
    }
}
