package com.norbelix.emulator.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbelix.emulator.R;

/**
 * Lists address, instruction and opcode columns parsed from a single encoded string.
 */
public class OpcodeListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String[] address;
	private String[] instruction;
	private String[] opcodes;

	/**
	 * list must hold three sections separated by "IOP", each one a "&#"-separated column. For
	 * example, "0000&#0001IOPMVI&#HLTIOP3E&#76" yields two rows. The row count comes from the
	 * address column, so the other columns need at least as many entries.
	 */
	OpcodeListAdapter(Activity activity, String list) {
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String[] split = list.split("IOP");
		address = split[0].split("&#");
		instruction = split[1].split("&#");
		opcodes = split[2].split("&#");
	}

	@Override
	public int getCount() {
		return address.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.base_list, parent, false);
		}
		TextView tADDRESS = view.findViewById(R.id.tAddress);
		TextView tINSTRUCTION = view.findViewById(R.id.tInstruction);
		TextView tOPCODE = view.findViewById(R.id.tOPCODE);
		tADDRESS.setText(address[position]);
		tINSTRUCTION.setText(instruction[position]);
		tOPCODE.setText(opcodes[position]);
		return view;
	}
}
