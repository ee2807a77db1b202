package de.prinonor.powerfolder.protocol;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ShareLinkListRequestProto {
    private static final com.google.protobuf.Descriptors.Descriptor internal_static_ShareLinkListRequest_descriptor;
    private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_ShareLinkListRequest_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] fileDescriptorNames = new String[1];
        fileDescriptorNames[0] = "\n\u001fShareLinkListRequestProto.proto\"P\n\u0014ShareLinkListRequest\u0012\u0011\n\tclazzName\u0018\u0001 \u0001(\t\u0012\u0013\n\u000brequestCode\u0018\u0002 \u0001(\t\u0012\u0010\n\bfolderId\u0018\u0003 \u0001(\tB \n\u001ede.dal33t.powerfolder.protocolb\u0006proto3";
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(fileDescriptorNames, new Descriptors.FileDescriptor[0], assigner);
        internal_static_ShareLinkListRequest_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_ShareLinkListRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ShareLinkListRequest_descriptor, new String[]{"ClazzName", "RequestCode", "FolderId"});
    }

    private ShareLinkListRequestProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public interface ShareLinkListRequestOrBuilder extends MessageOrBuilder {
        String getClazzName();

        ByteString getClazzNameBytes();

        String getRequestCode();

        ByteString getRequestCodeBytes();

        String getFolderId();

        ByteString getFolderIdBytes();
    }

    public static final class ShareLinkListRequest extends GeneratedMessageV3 implements ShareLinkListRequestOrBuilder {
        private static final long serialVersionUID = 0L;
        public static final int CLAZZNAME_FIELD_NUMBER = 1;
        public static final int REQUESTCODE_FIELD_NUMBER = 2;
        public static final int FOLDERID_FIELD_NUMBER = 3;
        private static final ShareLinkListRequest DEFAULT_INSTANCE = new ShareLinkListRequest();
        private static final Parser<ShareLinkListRequest> PARSER = new AbstractParser<ShareLinkListRequest>() {
            public ShareLinkListRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ShareLinkListRequest(input, extensionRegistry);
            }
        };
        private volatile Object clazzName_;
        private volatile Object requestCode_;
        private volatile Object folderId_;
        private byte memoizedIsInitialized = -1;

        private ShareLinkListRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ShareLinkListRequest() {
            this.clazzName_ = "";
            this.requestCode_ = "";
            this.folderId_ = "";
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ShareLinkListRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            } else {
                int mutable_bitField0_ = 0;
                com.google.protobuf.UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

                try {
                    boolean done = false;

                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                this.clazzName_ = input.readStringRequireUtf8();
                                break;
                            case 18:
                                this.requestCode_ = input.readStringRequireUtf8();
                                break;
                            case 26:
                                this.folderId_ = input.readStringRequireUtf8();
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                }

            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ShareLinkListRequestProto.internal_static_ShareLinkListRequest_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return ShareLinkListRequestProto.internal_static_ShareLinkListRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(ShareLinkListRequest.class, ShareLinkListRequest.Builder.class);
        }

        public String getClazzName() {
            Object ref = this.clazzName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.clazzName_ = s;
                return s;
            }
        }

        public ByteString getClazzNameBytes() {
            Object ref = this.clazzName_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.clazzName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public String getRequestCode() {
            Object ref = this.requestCode_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.requestCode_ = s;
                return s;
            }
        }

        public ByteString getRequestCodeBytes() {
            Object ref = this.requestCode_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.requestCode_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public String getFolderId() {
            Object ref = this.folderId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.folderId_ = s;
                return s;
            }
        }

        public ByteString getFolderIdBytes() {
            Object ref = this.folderId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.folderId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.getClazzNameBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 1, this.clazzName_);
            }

            if (!this.getRequestCodeBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 2, this.requestCode_);
            }

            if (!this.getFolderIdBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, this.folderId_);
            }

            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if (!this.getClazzNameBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(1, this.clazzName_);
                }

                if (!this.getRequestCodeBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(2, this.requestCode_);
                }

                if (!this.getFolderIdBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(3, this.folderId_);
                }

                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ShareLinkListRequest)) {
                return super.equals(obj);
            } else {
                ShareLinkListRequest other = (ShareLinkListRequest) obj;
                if (!this.getClazzName().equals(other.getClazzName())) {
                    return false;
                } else if (!this.getRequestCode().equals(other.getRequestCode())) {
                    return false;
                } else if (!this.getFolderId().equals(other.getFolderId())) {
                    return false;
                } else {
                    return this.unknownFields.equals(other.unknownFields);
                }
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 19;
                hash = 41 * hash + getDescriptor().hashCode();
                hash = 37 * hash + 1;
                hash = 53 * hash + this.getClazzName().hashCode();
                hash = 37 * hash + 2;
                hash = 53 * hash + this.getRequestCode().hashCode();
                hash = 37 * hash + 3;
                hash = 53 * hash + this.getFolderId().hashCode();
                hash = 29 * hash + this.unknownFields.hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static ShareLinkListRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShareLinkListRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShareLinkListRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShareLinkListRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShareLinkListRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShareLinkListRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShareLinkListRequest parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ShareLinkListRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ShareLinkListRequest parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ShareLinkListRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ShareLinkListRequest parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ShareLinkListRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public ShareLinkListRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public static ShareLinkListRequest.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ShareLinkListRequest.Builder newBuilder(ShareLinkListRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public ShareLinkListRequest.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new ShareLinkListRequest.Builder() : (new ShareLinkListRequest.Builder()).mergeFrom(this);
        }

        protected ShareLinkListRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new ShareLinkListRequest.Builder(parent);
        }

        public static ShareLinkListRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ShareLinkListRequest> parser() {
            return PARSER;
        }

        public Parser<ShareLinkListRequest> getParserForType() {
            return PARSER;
        }

        public ShareLinkListRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<ShareLinkListRequest.Builder> implements ShareLinkListRequestOrBuilder {
            private Object clazzName_ = "";
            private Object requestCode_ = "";
            private Object folderId_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return ShareLinkListRequestProto.internal_static_ShareLinkListRequest_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return ShareLinkListRequestProto.internal_static_ShareLinkListRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(ShareLinkListRequest.class, ShareLinkListRequest.Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ShareLinkListRequest.alwaysUseFieldBuilders) {
                }

            }

            public ShareLinkListRequest.Builder clear() {
                super.clear();
                this.clazzName_ = "";
                this.requestCode_ = "";
                this.folderId_ = "";
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return ShareLinkListRequestProto.internal_static_ShareLinkListRequest_descriptor;
            }

            public ShareLinkListRequest getDefaultInstanceForType() {
                return ShareLinkListRequest.getDefaultInstance();
            }

            public ShareLinkListRequest build() {
                ShareLinkListRequest result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public ShareLinkListRequest buildPartial() {
                ShareLinkListRequest result = new ShareLinkListRequest(this);
                result.clazzName_ = this.clazzName_;
                result.requestCode_ = this.requestCode_;
                result.folderId_ = this.folderId_;
                this.onBuilt();
                return result;
            }

            public ShareLinkListRequest.Builder clone() {
                return super.clone();
            }

            public ShareLinkListRequest.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public ShareLinkListRequest.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public ShareLinkListRequest.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public ShareLinkListRequest.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public ShareLinkListRequest.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public ShareLinkListRequest.Builder mergeFrom(Message other) {
                if (other instanceof ShareLinkListRequest) {
                    return this.mergeFrom((ShareLinkListRequest) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public ShareLinkListRequest.Builder mergeFrom(ShareLinkListRequest other) {
                if (other == ShareLinkListRequest.getDefaultInstance()) {
                    return this;
                } else {
                    if (!other.getClazzName().isEmpty()) {
                        this.clazzName_ = other.clazzName_;
                        this.onChanged();
                    }

                    if (!other.getRequestCode().isEmpty()) {
                        this.requestCode_ = other.requestCode_;
                        this.onChanged();
                    }

                    if (!other.getFolderId().isEmpty()) {
                        this.folderId_ = other.folderId_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.unknownFields);
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public ShareLinkListRequest.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ShareLinkListRequest parsedMessage = null;

                try {
                    parsedMessage = ShareLinkListRequest.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ShareLinkListRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public String getClazzName() {
                Object ref = this.clazzName_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.clazzName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getClazzNameBytes() {
                Object ref = this.clazzName_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.clazzName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ShareLinkListRequest.Builder setClazzName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.clazzName_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public ShareLinkListRequest.Builder clearClazzName() {
                this.clazzName_ = ShareLinkListRequest.getDefaultInstance().getClazzName();
                this.onChanged();
                return this;
            }

            public ShareLinkListRequest.Builder setClazzNameBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    ShareLinkListRequest.checkByteStringIsUtf8(value);
                    this.clazzName_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public String getRequestCode() {
                Object ref = this.requestCode_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.requestCode_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getRequestCodeBytes() {
                Object ref = this.requestCode_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.requestCode_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ShareLinkListRequest.Builder setRequestCode(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.requestCode_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public ShareLinkListRequest.Builder clearRequestCode() {
                this.requestCode_ = ShareLinkListRequest.getDefaultInstance().getRequestCode();
                this.onChanged();
                return this;
            }

            public ShareLinkListRequest.Builder setRequestCodeBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    ShareLinkListRequest.checkByteStringIsUtf8(value);
                    this.requestCode_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public String getFolderId() {
                Object ref = this.folderId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.folderId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getFolderIdBytes() {
                Object ref = this.folderId_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.folderId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ShareLinkListRequest.Builder setFolderId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.folderId_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public ShareLinkListRequest.Builder clearFolderId() {
                this.folderId_ = ShareLinkListRequest.getDefaultInstance().getFolderId();
                this.onChanged();
                return this;
            }

            public ShareLinkListRequest.Builder setFolderIdBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    ShareLinkListRequest.checkByteStringIsUtf8(value);
                    this.folderId_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public final ShareLinkListRequest.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final ShareLinkListRequest.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }
}
