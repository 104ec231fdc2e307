/*
 * Builds the JSON upload for one sample: terminal identity, time window, position, home operator,
 * and one object per CellRecord. Callers set the public fields before calling toJson. The operator
 * and cells holders are final and created in the constructor, so callers fill them rather than
 * replace them. Each cell's values add their own entries through putJson, under the keys passed
 * here.
 */
package com.obletia.cache;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obletia.util.TimeFormat;

public final class UploadPayload {
	public String terminalId;
	public String userData;
	public String deviceName;
	public String modelName;
	public String osName;
	public long sampleStart;
	public long sampleEnd;
	public double latitude, longitude;
	
	public final Mappers.OperatorCode operator;
	public final HashMap<String, CellRecord> cells;

	public UploadPayload() {
		operator = new Mappers.OperatorCode();
		cells = new HashMap<String, CellRecord>();
	}

	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		// A fixed format number sent with every payload.
		json.put("VERSION", 7);

		// terminal
		json.put("TERMINAL_ID", terminalId);
		json.put("USER_DATA", userData);
		json.put("DEVICE", deviceName);
		json.put("MODEL", modelName);
		json.put("OS", osName);

		// sample
		json.put("SMPL_START", TimeFormat.format(sampleStart));
		json.put("SMPL_END", TimeFormat.format(sampleEnd));
		json.put("SMPL_LAT", latitude);
		json.put("SMPL_LON", longitude);
		// sample operator
		json.put("HMCC", operator.mcc);
		json.put("HMNC", operator.mnc);

		// group for cells
		JSONArray cellj = new JSONArray();
		// HashMap iteration order is unspecified, so the array order can vary between calls. The
		// map keys themselves are not written.
		Iterator<CellRecord> it = cells.values().iterator();
		while (it.hasNext()) {
			CellRecord e = it.next();
			JSONObject s = new JSONObject();

			// identity
			s.put("ID", e.id);
			// operator-code
			s.put("MCC", e.operator.mcc);
			s.put("MNC", e.operator.mnc);
			// The key is written only when true; receivers must treat a missing ROAMING key as not
			// roaming.
			if (e.roaming)
				s.put("ROAMING", true);
			e.network.putJson(s, "NET");
			e.cellId.putJson(s, "CID");
			e.rnc.putJson(s, "RNC");
			e.enb.putJson(s, "ENB");
			e.lac.putJson(s, "LAC");
			e.tac.putJson(s, "TAC");
			e.psc.putJson(s, "PSC");
			e.pci.putJson(s, "PCI");
			// visibility
			AccumulatingValue n = e.visibility;
			// While the value is active, its running part is added to the stored total; for
			// example, total 3 and activeValue 2 give "5". The result is sent as a string and
			// omitted when the total is 0 and nothing is active.
			if (n.total > 0 || n.isActive())
				s.put("VIS", "" + (n.isActive() ? (n.total + n.activeValue()) : n.total));
			// quality
			e.loss.putJson(s, "LOSS");
			e.speed.putJson(s, "SPEED");
			e.qposNetwork.putJson(s, "QPOS_NET");
			e.qposGps.putJson(s, "QPOS_GPS");
			// call
			e.type.putJson(s, "TYPE");
			e.state.putJson(s, "STATE");
			e.callStart.putJson(s, "CALL_START");
			e.callEnd.putJson(s, "CALL_END");
			e.callHandoverOut.putJson(s, "CALL_HO_OUT");
			e.callHandoverIn.putJson(s, "CALL_HO_IN");
			e.callDropSystem.putJson(s, "CALL_DROP_SYS");
			e.callDropUser.putJson(s, "CALL_DROP_USR");
			// data
			e.downlinkRateMax.putJson(s, "DATA_DLR_MAX");
			e.downlinkRateUser.putJson(s, "DATA_DLR_USR");
			e.uplinkRateMax.putJson(s, "DATA_ULR_MAX");
			e.uplinkRateUser.putJson(s, "DATA_ULR_USR");
			e.downlinkVolume.putJson(s, "DATA_DLV");
			e.uplinkVolume.putJson(s, "DATA_ULV");
			// measurements
			e.gsmRssi.putJson(s, "G_RSSI");
			e.gsmBer.putJson(s, "G_BER");
			e.wcdmaRscp.putJson(s, "W_RSCP");
			e.wcdmaEcio.putJson(s, "W_ECIO");
			e.lteRsrp.putJson(s, "L_RSRP");
			e.lteRsrq.putJson(s, "L_RSRQ");
			e.lteCqi.putJson(s, "L_CQI");
			e.lteSnr.putJson(s, "L_SNR");
			e.adjacentWcdmaPsc.putJson(s, "ADJW_PSC");
			e.adjacentLtePci.putJson(s, "ADJL_PCI");
			// feedback
			e.feedback.putJson(s, "FB");
			e.feedbackPing.putJson(s, "FB_PING");
			e.feedbackDownload.putJson(s, "FB_DNLD");
			e.feedbackUpload.putJson(s, "FB_UPLD");
			cellj.put(s);
		}
		json.put("SMPL_MEAS", cellj);

		return json;
	}
}
