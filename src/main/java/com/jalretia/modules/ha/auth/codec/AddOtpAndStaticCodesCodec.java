/*
 * Encodes and decodes the command that adds an OTP record together with its static OTP code tables
 * for one account on one server. The OTP record goes under OTP_RECORD as a nested container, and
 * the tables go under STATIC_OTP_RECORDS as a ContainerList, each through its own injected encoder
 * or decoder. Decoder decodes the record first, then all of the tables, and only then builds the
 * command, so a failure in either step fails the whole result.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.AddOtpAndStaticCodesCommand;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.stream.Collectors;

import javax.inject.Inject;

public class AddOtpAndStaticCodesCodec {

  private static final String OTP_RECORD = "OTP_RECORD";
  private static final String STATIC_OTP_RECORDS = "STATIC_OTP_RECORDS";
  public static final String HA_ACTION_NAME = "AuthAddOtpAndStaticCodes";

  public static class Encoder implements JsonEncoder<AddOtpAndStaticCodesCommand> {

    private final JsonEncoder<OtpTableRecord> otpTableRecordEncoder;
    private final JsonEncoder<StaticOtpCodeTable> staticOtpCodeTableEncoder;

    @Inject
    public Encoder(JsonEncoder<OtpTableRecord> otpTableRecordEncoder,
        JsonEncoder<StaticOtpCodeTable> staticOtpCodeTableEncoder) {
      this.otpTableRecordEncoder = otpTableRecordEncoder;
      this.staticOtpCodeTableEncoder = staticOtpCodeTableEncoder;
    }

    @Override
    public IContainer encode(AddOtpAndStaticCodesCommand command) {
      IContainer container = new Container();
      container.put("SERVER_ID", IContainer.Value.from(command.getServerId()));
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      container.put("accountId", IContainer.Value.from(command.getUserId()));
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      container.put(
          OTP_RECORD,
          IContainer.Value.from(otpTableRecordEncoder.encode(command.getOtpTableRecord()))
      );
      // Collecting with toCollection(ContainerList::new) builds the list directly in encounter
      // order. An empty table list is still written, as an empty ContainerList, so
      // STATIC_OTP_RECORDS is present for the Decoder, which reads it with get and no default.
      var staticOtpCodeContainerList = command.getStaticOtpCodeTables()
          .stream()
          .map(staticOtpCodeTableEncoder::encode)
          .collect(Collectors.toCollection(ContainerList::new));
      container.put(
          STATIC_OTP_RECORDS,
          IContainer.Value.from(staticOtpCodeContainerList)
      );
      return container;
    }
  }

  public static class Decoder implements JsonDecoder<AddOtpAndStaticCodesCommand> {

    private final JsonDecoder<OtpTableRecord> otpTableRecordJsonDecoder;
    private final JsonDecoder<StaticOtpCodeTable> staticOtpCodeTableJsonDecoder;

    @Inject
    public Decoder(JsonDecoder<OtpTableRecord> otpTableRecordJsonDecoder,
        JsonDecoder<StaticOtpCodeTable> staticOtpCodeTableJsonDecoder) {
      this.otpTableRecordJsonDecoder = otpTableRecordJsonDecoder;
      this.staticOtpCodeTableJsonDecoder = staticOtpCodeTableJsonDecoder;
    }

    @Override
    public Try<AddOtpAndStaticCodesCommand> decode(IContainer container) {
      return Try.of(() -> {
        // The OTP record is decoded before the tables, so when both are malformed the record's
        // error is the one that surfaces.
        var otpTableRecord = otpTableRecordJsonDecoder.decode(container.get(OTP_RECORD)).getOrThrow();
        var staticOtpCodeTables = Try.sequence(
            container.<ContainerList<IContainer>>get(STATIC_OTP_RECORDS)
                .stream()
                .map(staticOtpCodeTableJsonDecoder::decode)
                .collect(Collectors.toList())
        ).getOrThrow();

        // The constructor takes the record and the tables first and the server and account ids
        // last. This order differs from the encoder's put order, so keep these arguments aligned
        // with the AddOtpAndStaticCodesCommand constructor.
        return new AddOtpAndStaticCodesCommand(
            otpTableRecord,
            staticOtpCodeTables,
            container.get("SERVER_ID"),
            container.get("accountId")
        );
      });
    }
  }
}
