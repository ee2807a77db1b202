package de.prinonor.powerfolder.protocol;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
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

public final class GroupSearchRequestProto
{
  private static final Descriptor internal_static_GroupSearchRequest_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_GroupSearchRequest_fieldAccessorTable;
  private static Descriptors.FileDescriptor descriptor;

  // Builds the file descriptor from its serialized form
  static
  {
    String[] descriptorData = {"\n\u001dGroupSearchRequestProto.proto\"M\n\u0012GroupSearchRequest\u0012\u0011\n\tclazzName\u0018\u0001 \u0001(\t\u0012\u0013\n\u000brequestCode\u0018\u0002 \u0001(\t\u0012\u000f\n\u0007keyword\u0018\u0005 \u0001(\tB \n\u001ede.dal33t.powerfolder.protocolb\u0006proto3"};
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner()
    {
      public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root)
      {
        GroupSearchRequestProto.descriptor = root;
        return null;
      }
    };
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    internal_static_GroupSearchRequest_descriptor = getDescriptor().getMessageTypes().get(0);
    internal_static_GroupSearchRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_GroupSearchRequest_descriptor,
      new String[]{"ClazzName", "RequestCode", "Keyword"});
  }

  private GroupSearchRequestProto()
  {
  }

  public static void registerAllExtensions(ExtensionRegistryLite registry)
  {
  }

  public static void registerAllExtensions(ExtensionRegistry registry)
  {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  public static Descriptors.FileDescriptor getDescriptor()
  {
    return descriptor;
  }

  public interface GroupSearchRequestOrBuilder extends MessageOrBuilder
  {
    String getClazzName();

    ByteString getClazzNameBytes();

    String getRequestCode();

    ByteString getRequestCodeBytes();

    String getKeyword();

    ByteString getKeywordBytes();
  }

  public static final class GroupSearchRequest extends GeneratedMessageV3 implements GroupSearchRequestOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int CLAZZNAME_FIELD_NUMBER = 1;
    private volatile Object clazzName_;
    public static final int REQUESTCODE_FIELD_NUMBER = 2;
    private volatile Object requestCode_;
    public static final int KEYWORD_FIELD_NUMBER = 5;
    private volatile Object keyword_;
    private byte memoizedIsInitialized;
    private static final GroupSearchRequest DEFAULT_INSTANCE;
    private static final Parser<GroupSearchRequest> PARSER;

    private GroupSearchRequest(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
      memoizedIsInitialized = -1;
    }

    private GroupSearchRequest()
    {
      memoizedIsInitialized = -1;
      clazzName_ = "";
      requestCode_ = "";
      keyword_ = "";
    }

    public final UnknownFieldSet getUnknownFields()
    {
      return unknownFields;
    }

    private GroupSearchRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null)
      {
        throw new NullPointerException();
      }
      else
      {
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

        try
        {
          boolean done = false;

          while (!done)
          {
            int tag = input.readTag();
            switch (tag)
            {
              case 0:
                done = true;
                break;
              case 10:
                clazzName_ = input.readStringRequireUtf8();
                break;
              case 18:
                requestCode_ = input.readStringRequireUtf8();
                break;
              case 42:
                keyword_ = input.readStringRequireUtf8();
                break;
              default:
                if (!parseUnknownField(input, unknownFields, extensionRegistry, tag))
                {
                  done = true;
                }
            }
          }
        }
        catch (InvalidProtocolBufferException e)
        {
          throw e.setUnfinishedMessage(this);
        }
        catch (IOException e)
        {
          throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        }
        finally
        {
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }

      }
    }

    public static final Descriptor getDescriptor()
    {
      return GroupSearchRequestProto.internal_static_GroupSearchRequest_descriptor;
    }

    protected FieldAccessorTable internalGetFieldAccessorTable()
    {
      return GroupSearchRequestProto.internal_static_GroupSearchRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(GroupSearchRequest.class, GroupSearchRequest.Builder.class);
    }

    public String getClazzName()
    {
      Object ref = clazzName_;
      if (ref instanceof String)
      {
        return (String) ref;
      }
      else
      {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        clazzName_ = s;
        return s;
      }
    }

    public ByteString getClazzNameBytes()
    {
      Object ref = clazzName_;
      if (ref instanceof String)
      {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        clazzName_ = b;
        return b;
      }
      else
      {
        return (ByteString) ref;
      }
    }

    public String getRequestCode()
    {
      Object ref = requestCode_;
      if (ref instanceof String)
      {
        return (String) ref;
      }
      else
      {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        requestCode_ = s;
        return s;
      }
    }

    public ByteString getRequestCodeBytes()
    {
      Object ref = requestCode_;
      if (ref instanceof String)
      {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        requestCode_ = b;
        return b;
      }
      else
      {
        return (ByteString) ref;
      }
    }

    public String getKeyword()
    {
      Object ref = keyword_;
      if (ref instanceof String)
      {
        return (String) ref;
      }
      else
      {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        keyword_ = s;
        return s;
      }
    }

    public ByteString getKeywordBytes()
    {
      Object ref = keyword_;
      if (ref instanceof String)
      {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        keyword_ = b;
        return b;
      }
      else
      {
        return (ByteString) ref;
      }
    }

    public final boolean isInitialized()
    {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1)
      {
        return true;
      }
      else if (isInitialized == 0)
      {
        return false;
      }
      else
      {
        memoizedIsInitialized = 1;
        return true;
      }
    }

    public void writeTo(CodedOutputStream output) throws IOException
    {
      if (!getClazzNameBytes().isEmpty())
      {
        writeString(output, 1, clazzName_);
      }

      if (!getRequestCodeBytes().isEmpty())
      {
        writeString(output, 2, requestCode_);
      }

      if (!getKeywordBytes().isEmpty())
      {
        writeString(output, 5, keyword_);
      }

      unknownFields.writeTo(output);
    }

    public int getSerializedSize()
    {
      int size = memoizedSize;
      if (size != -1)
      {
        return size;
      }
      else
      {
        size = 0;
        if (!getClazzNameBytes().isEmpty())
        {
          size += GeneratedMessageV3.computeStringSize(1, clazzName_);
        }

        if (!getRequestCodeBytes().isEmpty())
        {
          size += GeneratedMessageV3.computeStringSize(2, requestCode_);
        }

        if (!getKeywordBytes().isEmpty())
        {
          size += GeneratedMessageV3.computeStringSize(5, keyword_);
        }

        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
      }
    }

    public boolean equals(final Object obj)
    {
      if (obj == this)
      {
        return true;
      }
      else if (!(obj instanceof GroupSearchRequest))
      {
        return super.equals(obj);
      }
      else
      {
        GroupSearchRequest other = (GroupSearchRequest) obj;
        boolean result = true;
        result = result && getClazzName().equals(other.getClazzName());
        result = result && getRequestCode().equals(other.getRequestCode());
        result = result && getKeyword().equals(other.getKeyword());
        result = result && unknownFields.equals(other.unknownFields);
        return result;
      }
    }

    public int hashCode()
    {
      if (memoizedHashCode != 0)
      {
        return memoizedHashCode;
      }
      else
      {
        int hash = 41;
        hash = 19 * hash + getDescriptor().hashCode();
        hash = 37 * hash + CLAZZNAME_FIELD_NUMBER;
        hash = 53 * hash + getClazzName().hashCode();
        hash = 37 * hash + REQUESTCODE_FIELD_NUMBER;
        hash = 53 * hash + getRequestCode().hashCode();
        hash = 37 * hash + KEYWORD_FIELD_NUMBER;
        hash = 53 * hash + getKeyword().hashCode();
        hash = 29 * hash + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
      }
    }

    public static GroupSearchRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }

    public static GroupSearchRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static GroupSearchRequest parseFrom(ByteString data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }

    public static GroupSearchRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static GroupSearchRequest parseFrom(byte[] data) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }

    public static GroupSearchRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static GroupSearchRequest parseFrom(InputStream input) throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static GroupSearchRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static GroupSearchRequest parseDelimitedFrom(InputStream input) throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static GroupSearchRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static GroupSearchRequest parseFrom(CodedInputStream input) throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static GroupSearchRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public Builder newBuilderForType()
    {
      return newBuilder();
    }

    public static Builder newBuilder()
    {
      return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(GroupSearchRequest prototype)
    {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public Builder toBuilder()
    {
      return this == DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
    }

    protected Builder newBuilderForType(BuilderParent parent)
    {
      Builder builder = new Builder(parent);
      return builder;
    }

    public static GroupSearchRequest getDefaultInstance()
    {
      return DEFAULT_INSTANCE;
    }

    public static Parser<GroupSearchRequest> parser()
    {
      return PARSER;
    }

    public Parser<GroupSearchRequest> getParserForType()
    {
      return PARSER;
    }

    public GroupSearchRequest getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }

    static
    {
      DEFAULT_INSTANCE = new GroupSearchRequest();
      PARSER = new AbstractParser<GroupSearchRequest>()
      {
        public GroupSearchRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
        {
          return new GroupSearchRequest(input, extensionRegistry);
        }
      };
    }

    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements GroupSearchRequestOrBuilder
    {
      private Object clazzName_;
      private Object requestCode_;
      private Object keyword_;

      public static final Descriptor getDescriptor()
      {
        return GroupSearchRequestProto.internal_static_GroupSearchRequest_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable()
      {
        return GroupSearchRequestProto.internal_static_GroupSearchRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(GroupSearchRequest.class, Builder.class);
      }

      private Builder()
      {
        clazzName_ = "";
        requestCode_ = "";
        keyword_ = "";
        maybeForceBuilderInitialization();
      }

      private Builder(BuilderParent parent)
      {
        super(parent);
        clazzName_ = "";
        requestCode_ = "";
        keyword_ = "";
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization()
      {
        if (GroupSearchRequest.alwaysUseFieldBuilders)
        {
        }

      }

      public Builder clear()
      {
        super.clear();
        clazzName_ = "";
        requestCode_ = "";
        keyword_ = "";
        return this;
      }

      public Descriptor getDescriptorForType()
      {
        return GroupSearchRequestProto.internal_static_GroupSearchRequest_descriptor;
      }

      public GroupSearchRequest getDefaultInstanceForType()
      {
        return GroupSearchRequest.getDefaultInstance();
      }

      public GroupSearchRequest build()
      {
        GroupSearchRequest result = buildPartial();
        if (!result.isInitialized())
        {
          throw newUninitializedMessageException(result);
        }
        else
        {
          return result;
        }
      }

      public GroupSearchRequest buildPartial()
      {
        GroupSearchRequest result = new GroupSearchRequest(this);
        result.clazzName_ = clazzName_;
        result.requestCode_ = requestCode_;
        result.keyword_ = keyword_;
        onBuilt();
        return result;
      }

      public Builder clone()
      {
        return super.clone();
      }

      public Builder setField(FieldDescriptor field, Object value)
      {
        return super.setField(field, value);
      }

      public Builder clearField(FieldDescriptor field)
      {
        return super.clearField(field);
      }

      public Builder clearOneof(OneofDescriptor oneof)
      {
        return super.clearOneof(oneof);
      }

      public Builder setRepeatedField(FieldDescriptor field, int index, Object value)
      {
        return super.setRepeatedField(field, index, value);
      }

      public Builder addRepeatedField(FieldDescriptor field, Object value)
      {
        return super.addRepeatedField(field, value);
      }

      public Builder mergeFrom(Message other)
      {
        if (other instanceof GroupSearchRequest)
        {
          return this.mergeFrom((GroupSearchRequest) other);
        }
        else
        {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(GroupSearchRequest other)
      {
        if (other == GroupSearchRequest.getDefaultInstance())
        {
          return this;
        }
        else
        {
          if (!other.getClazzName().isEmpty())
          {
            clazzName_ = other.clazzName_;
            onChanged();
          }

          if (!other.getRequestCode().isEmpty())
          {
            requestCode_ = other.requestCode_;
            onChanged();
          }

          if (!other.getKeyword().isEmpty())
          {
            keyword_ = other.keyword_;
            onChanged();
          }

          this.mergeUnknownFields(other.unknownFields);
          onChanged();
          return this;
        }
      }

      public final boolean isInitialized()
      {
        return true;
      }

      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
      {
        GroupSearchRequest parsedMessage = null;

        try
        {
          parsedMessage = GroupSearchRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e)
        {
          parsedMessage = (GroupSearchRequest) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        }
        finally
        {
          if (parsedMessage != null)
          {
            this.mergeFrom(parsedMessage);
          }

        }

        return this;
      }

      public String getClazzName()
      {
        Object ref = clazzName_;
        if (!(ref instanceof String))
        {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          clazzName_ = s;
          return s;
        }
        else
        {
          return (String) ref;
        }
      }

      public ByteString getClazzNameBytes()
      {
        Object ref = clazzName_;
        if (ref instanceof String)
        {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          clazzName_ = b;
          return b;
        }
        else
        {
          return (ByteString) ref;
        }
      }

      public Builder setClazzName(String value)
      {
        if (value == null)
        {
          throw new NullPointerException();
        }
        else
        {
          clazzName_ = value;
          onChanged();
          return this;
        }
      }

      public Builder clearClazzName()
      {
        clazzName_ = GroupSearchRequest.getDefaultInstance().getClazzName();
        onChanged();
        return this;
      }

      public Builder setClazzNameBytes(ByteString value)
      {
        if (value == null)
        {
          throw new NullPointerException();
        }
        else
        {
          GroupSearchRequest.checkByteStringIsUtf8(value);
          clazzName_ = value;
          onChanged();
          return this;
        }
      }

      public String getRequestCode()
      {
        Object ref = requestCode_;
        if (!(ref instanceof String))
        {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          requestCode_ = s;
          return s;
        }
        else
        {
          return (String) ref;
        }
      }

      public ByteString getRequestCodeBytes()
      {
        Object ref = requestCode_;
        if (ref instanceof String)
        {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          requestCode_ = b;
          return b;
        }
        else
        {
          return (ByteString) ref;
        }
      }

      public Builder setRequestCode(String value)
      {
        if (value == null)
        {
          throw new NullPointerException();
        }
        else
        {
          requestCode_ = value;
          onChanged();
          return this;
        }
      }

      public Builder clearRequestCode()
      {
        requestCode_ = GroupSearchRequest.getDefaultInstance().getRequestCode();
        onChanged();
        return this;
      }

      public Builder setRequestCodeBytes(ByteString value)
      {
        if (value == null)
        {
          throw new NullPointerException();
        }
        else
        {
          GroupSearchRequest.checkByteStringIsUtf8(value);
          requestCode_ = value;
          onChanged();
          return this;
        }
      }

      public String getKeyword()
      {
        Object ref = keyword_;
        if (!(ref instanceof String))
        {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          keyword_ = s;
          return s;
        }
        else
        {
          return (String) ref;
        }
      }

      public ByteString getKeywordBytes()
      {
        Object ref = keyword_;
        if (ref instanceof String)
        {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          keyword_ = b;
          return b;
        }
        else
        {
          return (ByteString) ref;
        }
      }

      public Builder setKeyword(String value)
      {
        if (value == null)
        {
          throw new NullPointerException();
        }
        else
        {
          keyword_ = value;
          onChanged();
          return this;
        }
      }

      public Builder clearKeyword()
      {
        keyword_ = GroupSearchRequest.getDefaultInstance().getKeyword();
        onChanged();
        return this;
      }

      public Builder setKeywordBytes(ByteString value)
      {
        if (value == null)
        {
          throw new NullPointerException();
        }
        else
        {
          GroupSearchRequest.checkByteStringIsUtf8(value);
          keyword_ = value;
          onChanged();
          return this;
        }
      }

      public final Builder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return super.setUnknownFields(unknownFields);
      }

      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields)
      {
        return super.mergeUnknownFields(unknownFields);
      }
    }
  }
}
