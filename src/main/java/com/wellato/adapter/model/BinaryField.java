package com.wellato.adapter.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.wellato.adapter.metadata.model.EntityMetadata;

/**
 * A binary field of an entity and what a binary operation needs: the field name, the entity
 * metadata, the other request attributes (e.g. the keys of the owning record), the content, the
 * content form the caller wants back, the requested byte ranges, and the binary context (file name,
 * mime type, length, served range) the adapter reports.
 */
public class BinaryField {

    private String name;
    private EntityMetadata entityMetadata;
    private BinaryContent content;
    private BinaryContent.BINARY_CONTENT_TYPE requestType = BinaryContent.BINARY_CONTENT_TYPE.BASE_64;
    private List<ByteRange> byteRange = new ArrayList<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Map<BinaryContextParamType, Object> binaryContext = new EnumMap<>(BinaryContextParamType.class);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public BinaryContent getContent() {
        return content;
    }

    public void setContent(BinaryContent content) {
        this.content = content;
    }

    public BinaryContent.BINARY_CONTENT_TYPE getRequestType() {
        return requestType;
    }

    public void setRequestType(BinaryContent.BINARY_CONTENT_TYPE requestType) {
        this.requestType = requestType;
    }

    public List<ByteRange> getByteRange() {
        return byteRange;
    }

    public void setByteRange(List<ByteRange> byteRange) {
        this.byteRange = byteRange == null ? new ArrayList<ByteRange>() : byteRange;
    }

    /** The other attributes of the request, by name (live map). */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** Facts about the content (live map). */
    public Map<BinaryContextParamType, Object> getBinaryContext() {
        return binaryContext;
    }
}
