/*
 * Builds the CPU and bus frequency tuning screen as one vertical layout of cards. It reads current
 * values and available choices from sysfs through ShellUtil and writes each user pick back with
 * shell echo commands. One card per CPU offers an online switch, max and min frequency pickers and
 * a governor picker. Further cards appear only when a matching GPU or devfreq bandwidth node
 * exists. Every picker button, its option list and its sysfs path go into lists that are handed to
 * a CpuInfoUpdater started at the end. Static fields hold the CPU count, the switch list and the
 * core-control flag, which the switch listeners use through offlinedCpuMask after createView has
 * run.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.CpuCounter;
import xzr.La.systemtoolbox.config.IndexFinder;
import xzr.La.systemtoolbox.config.TokenParser;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.GovSet;
import xzr.La.systemtoolbox.ui.activities.LockCoreActivity;
import xzr.La.systemtoolbox.ui.cpu.CpuInfoUpdater;
import xzr.La.systemtoolbox.ui.widget.SelectionButton;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

/**
 * Has only static members, so the switch list, CPU count and core-control flag it keeps always
 * belong to the most recent createView call rather than to any one view.
 */
public class FreqSettings {
	/**
	 * Returns the root layout for the caller to place, running every shell read synchronously
	 * while the views are built. Children are added in a fixed order: the lock-core button, one
	 * card per CPU from 0 upward, then each optional GPU or bandwidth card in the order its node
	 * is tested below.
	 */
	public static LinearLayout createView(final Activity con) {
		LinearLayout l = new LinearLayout(con);
		l.setOrientation(LinearLayout.VERTICAL);
		// Shared by every per-CPU max and min frequency button. The one params object is set on
		// each button, which works because it carries only WRAP_CONTENT sizes.
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Stored in the static field before any switch is built, because offlinedCpuMask loops up
		// to this count and indexes cpuSwitches with it. The count must therefore match the number
		// of switches the loop below adds.
		cpucount = CpuCounter.count();
		String coreControlEnabledString = ShellUtil.run(
				"cat /sys/module/msm_thermal/core_control/enabled", true);
		// Core control counts as enabled only when the returned text equals exactly "1". Any other
		// result, including an empty one, leaves the flag false, and the switch listeners then
		// skip writing cpus_offlined.
		coreControlEnabled = coreControlEnabledString.equals("1");
		// Core locking (LockCoreActivity) turns on the core control read above and locks the
		// online states the cards below switch.
		Button lockCoreButton = new Button(con);
		lockCoreButton.setText(R.string.lock_core);
		lockCoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the core-locking screen with an Intent that carries no extras.
				con.startActivity(new Intent(con, LockCoreActivity.class));
			}
		});
		l.addView(lockCoreButton);

		// Per-CPU lists indexed by CPU number: entry i in each belongs to CPU i's card. This
		// matches the order of cpuFrequencies and cpuGovernors, and all of them are passed to
		// CpuInfoUpdater in that alignment.
		ArrayList<SelectionButton> maxFreqButtons = new ArrayList<>();
		ArrayList<SelectionButton> minFreqButtons = new ArrayList<>();
		ArrayList<SelectionButton> governorButtons = new ArrayList<>();

		// Replaces the static switch list on every call, so switches from an earlier createView
		// call are no longer seen by offlinedCpuMask, even when their own listeners fire.
		cpuSwitches = new ArrayList<>();

		// Each CPU's available frequency and governor lists, added in loop order so that index i
		// matches CPU i and the buttons that display those lists.
		ArrayList<List<String>> cpuFrequencies = new ArrayList<>();
		ArrayList<List<String>> cpuGovernors = new ArrayList<>();

		// Widens read permission on every CPU's files in one glob command before the loop reads
		// them. The pattern matches scaling_available_frequencies as well as scaling_max_freq and
		// scaling_min_freq.
		ShellUtil.run("chmod a+r " + cpuSysPath + "/cpu*/cpufreq/scaling_*_freq*", true);

		// Builds one card per CPU, numbered 0 to cpucount-1. When cpucount is 0 the loop is
		// skipped, and only the lock-core button and any optional cards remain.
		for (int i = 0; i < cpucount; i++) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			LinearLayout ll = new LinearLayout(con);
			ll.setOrientation(LinearLayout.VERTICAL);
			// Split into tokens by TokenParser.splitTrimmed. This one list is the option list for
			// both the max and the min picker, so a picked index p1 maps straight back to the
			// string written to sysfs.
			final List<String> freqs = TokenParser.splitTrimmed(ShellUtil.run(
					"cat "+cpuSysPath+"/cpu" + i + "/cpufreq/scaling_available_frequencies",
					false));
			cpuFrequencies.add(freqs);

			TextView cputx = new TextView(con);
			cputx.setText("CPU " + i);
			cputx.setTextSize(25);
			ll.addView(cputx);

			// Row for the max-frequency label, picker and Hz suffix. ll3 and ll4 below are the
			// min-frequency and governor rows.
			LinearLayout ll2 = new LinearLayout(con);

			Switch switchCore = new Switch(con);
			ll.addView(switchCore);
			// Added before the existence check, so cpuSwitches index i is always CPU i even when
			// the switch ends up hidden. offlinedCpuMask relies on that position to pick the bit.
			cpuSwitches.add(switchCore);
			switchCore.setText(R.string.cpu_online);

			// The script echoes true only when the online file exists and prints nothing
			// otherwise, so only an exact "true" result keeps the switch visible.
			String onlineExists = ShellUtil.run("if [ -e "+cpuSysPath+"/cpu" + i
					+ "/online ]\nthen\necho true\nfi", false);

			// A hidden switch is left out of the offline mask, because offlinedCpuMask counts only
			// VISIBLE switches.
			if (!onlineExists.equals("true")) {
				switchCore.setVisibility(View.GONE);
			}

			// Read whether or not the file exists. The switch starts checked only when the content
			// equals exactly "1"; any other result leaves it unchecked.
			String online = ShellUtil.run("cat "+cpuSysPath+"/cpu" + i + "/online",
					false);

			if(online.equals("1")){
				switchCore.setChecked(true);
			}
			// Effectively final copy of the loop index, captured by every listener in this card so
			// each one writes to its own CPU's files.
			final int cpu=i;

			// A click listener, not a checked-change listener, so only user taps write to sysfs.
			// The setChecked call above does not fire it.
			switchCore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// isChecked already holds the toggled state when the click listener runs, so
					// checked means the core is being brought online.
					if (switchCore.isChecked()) {
						// One multi-line script sets 644 on the online file and then echoes 1 into
						// it.
						ShellUtil.run("chmod 644 "+cpuSysPath+"/cpu" + cpu
								+ "/online\necho 1 > "+cpuSysPath+"/cpu" + cpu + "/online",
								true);
						// With core control enabled, the full mask of switched-off CPUs is
						// rewritten after every toggle. The mask is computed after this switch's
						// state has changed; for example, with CPUs 2 and 5 visibly off it writes
						// 4 + 32 = 36.
						if(coreControlEnabled){
							ShellUtil.run("echo " + offlinedCpuMask()
									+ " > /sys/module/msm_thermal/core_control/cpus_offlined",
									true);
						}
					} else {
						// Mirrors the online branch, writing 0 and then the recomputed mask, which
						// now includes this CPU's bit.
						ShellUtil.run("chmod 644 "+cpuSysPath+"/cpu" + cpu
								+ "/online\necho 0 > "+cpuSysPath+"/cpu" + cpu + "/online",
								true);
						if(coreControlEnabled){
							ShellUtil.run("echo " + offlinedCpuMask()
									+ " > /sys/module/msm_thermal/core_control/cpus_offlined",
									true);
						}
					}
				}
			});



			TextView tx1 = new TextView(con);
			tx1.setText(R.string.max_freq);
			ll2.addView(tx1);

			// Shows the freqs list; its position in maxFreqButtons equals the CPU index.
			final SelectionButton button1 = new SelectionButton(con, freqs);
			maxFreqButtons.add(button1);

			button1.setLayoutParams(param);

			// The initial selection is whatever IndexFinder.findIndex returns for this option list
			// and the current scaling_max_freq content.
			button1.setSelection(IndexFinder.findIndex(freqs, ShellUtil.run("cat "+cpuSysPath+"/cpu" + i
							+ "/cpufreq/scaling_max_freq", false)));
			// On a pick, p1 indexes freqs, the same list the button shows. For example, picking
			// the third entry writes the quoted freqs.get(2) into scaling_max_freq after chmod
			// 644, and then the base ItemPicker handling runs.
			button1.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.oldrun("chmod 644 "+cpuSysPath+"/cpu" + cpu
							+ "/cpufreq/scaling_max_freq\n"
							+ "echo \"" + freqs.get(p1) + "\" > "+cpuSysPath+"/cpu" + cpu
							+ "/cpufreq/scaling_max_freq", true);
					super.onItemPicked(p1);
				}
			});

			ll2.addView(button1);

			TextView tx12 = new TextView(con);
			tx12.setText("Hz");
			ll2.addView(tx12);

			LinearLayout ll3 = new LinearLayout(con);

			TextView tx2 = new TextView(con);
			tx2.setText(R.string.min_freq);
			ll3.addView(tx2);

			// Uses the same freqs list instance as the max picker, so both show identical options
			// in the same order.
			final SelectionButton button2 = new SelectionButton(con, freqs);
			minFreqButtons.add(button2);

			button2.setLayoutParams(param);
			// The initial selection comes from the current scaling_min_freq, read the same way as
			// the max value.
			button2.setSelection(IndexFinder.findIndex(freqs, ShellUtil.run("cat "+cpuSysPath+"/cpu" + i
							+ "/cpufreq/scaling_min_freq", false)));
			// Writes the quoted picked value into scaling_min_freq with the same chmod-then-echo
			// script as the max picker.
			button2.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.oldrun("chmod 644 "+cpuSysPath+"/cpu" + cpu
							+ "/cpufreq/scaling_min_freq\n"
							+ "echo \"" + freqs.get(p1) + "\" > "+cpuSysPath+"/cpu" + cpu
							+ "/cpufreq/scaling_min_freq", true);
					super.onItemPicked(p1);
				}
			});
			ll3.addView(button2);

			TextView tx13 = new TextView(con);
			tx13.setText("Hz");
			ll3.addView(tx13);

			LinearLayout ll4 = new LinearLayout(con);
			TextView tx3 = new TextView(con);
			tx3.setText(R.string.governor);
			ll4.addView(tx3);


			// Governor names are split with splitTrimmed, like the frequency list. Unlike the
			// frequency pickers, this button gets no setSelection call in this method.
			final List<String> listgov = TokenParser.splitTrimmed(ShellUtil.run(
					"cat "+cpuSysPath+"/cpu" + i + "/cpufreq/scaling_available_governors",
					false));

			cpuGovernors.add(listgov);
			final SelectionButton button3 = new SelectionButton(con, listgov
			);
			governorButtons.add(button3);

			// Writes the picked governor name, unquoted, into scaling_governor after chmod 644.
			button3.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.oldrun(
							"chmod 644 "+cpuSysPath+"/cpu" + cpu
									+ "/cpufreq/scaling_governor\n"
									+ "echo " + listgov.get(p1) + " > "+cpuSysPath+"/cpu"
									+ cpu + "/cpufreq/scaling_governor",
							true);
					super.onItemPicked(p1);
				}
			});

			// Opens GovSet for whichever governor button3 shows at the moment of the click, not
			// the one shown when the card was built.
			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The path extra is the CPU's cpufreq directory plus the selected label. For
					// example, CPU 1 with schedutil selected gives
					// /sys/devices/system/cpu/cpu1/cpufreq/schedutil.
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							cpuSysPath+"/cpu" + cpu + "/cpufreq/" + button3.getSelectedLabel()));
				}
			});
			ll4.addView(button3);
			ll4.addView(governorButton);

			// Rows are attached under the title and switch in a fixed order: max frequency, min
			// frequency, governor.
			ll.addView(ll2);
			ll.addView(ll3);
			ll.addView(ll4);

			// setMargins takes raw pixel values, so the 20 on each side is in pixels, not dp.
			LinearLayout.LayoutParams cardLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			cardLayoutParam.setMargins(20, 20, 20, 20);
			ll.setLayoutParams(cardLayoutParam);
			frameLayout.addView(ll);
			l.addView(frameLayout);
		}
		// Lists for every optional card that run side by side: entry k of the paths, buttons and
		// option lists describes one picker. Each card appends exactly three entries (max, min,
		// governor), always with the same path its listener writes, so k present nodes give 3k
		// entries.
		ArrayList<String> sysfsPathsTemp1 = new ArrayList<>();
		ArrayList<SelectionButton> sysfsButtonsTemp1 = new ArrayList<>();
		ArrayList<List<String>> sysfsFreqsTemp1 = new ArrayList<>();

		// Each optional card appears only when its node exists. The test script echoes true or
		// false, and only an exact "true" adds the card, so a missing node adds nothing to the
		// three lists.
		if (ShellUtil.run("if [ -e /sys/class/kgsl/kgsl-3d0 ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText("GPU");
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_freq);

			// Both the max and the min picker take options from devfreq/available_frequencies,
			// parsed by splitBracketed. The file is read again for the min picker, so each button
			// gets its own list instance.
			final List<String> freq=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/devfreq/available_frequencies", true)
			);

			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			TextView mHz = new TextView(con);
			mHz.setText("Hz");
			ll3.addView(mHz);
			// The recorded path is max_gpuclk, the same file the listener writes, not a devfreq
			// entry; keep the two in step if either changes.
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/kgsl/kgsl-3d0/max_gpuclk");
			sysfsFreqsTemp1.add(freq);
			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					// A single echo of the picked entry from freq, the list this button shows,
					// into max_gpuclk.
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/kgsl/kgsl-3d0/max_gpuclk", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_freq);

			final List<String> freq2=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/devfreq/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			// The min picker targets devfreq/min_freq while the max picker targets max_gpuclk, so
			// the two limits live in different files.
			sysfsPathsTemp1.add("/sys/class/kgsl/kgsl-3d0/devfreq/min_freq");
			sysfsFreqsTemp1.add(freq2);
			TextView mHz2 = new TextView(con);
			mHz2.setText("Hz");
			ll2.addView(mHz2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/kgsl/kgsl-3d0/devfreq/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			// Governor options come from devfreq/available_governors, and a pick is written to
			// devfreq/governor. This card has no governor-args button.
			final List<String> gpu_governor=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/kgsl/kgsl-3d0/devfreq/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, gpu_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/kgsl/kgsl-3d0/devfreq/governor");
			sysfsFreqsTemp1.add(gpu_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.oldrun(
							"echo " + gpu_governor.get(p1)
									+ " > /sys/class/kgsl/kgsl-3d0/devfreq/governor",
							true);
					super.onItemPicked(p1);
				}
			});
		}

		// Card for the soc:qcom,cpubw devfreq node. It has the same max, min and governor rows as
		// the GPU card, writes the node's own max_freq, min_freq and governor files, and adds a
		// GovSet button.
		if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpubw ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText(R.string.cpu_ddr_bw);
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_bw);

			// Bandwidth rows get no unit label, unlike the frequency rows with their Hz suffix.
			final List<String> freq=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/available_frequencies", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpubw/max_freq");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,cpubw/max_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_bw);

			// A second read of the same file gives the min picker a separate list instance with
			// the same options.
			final List<String> freq2=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpubw/min_freq");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,cpubw/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			// Governor names for this node, parsed the same way; a pick echoes the name into the
			// node's governor file.
			final List<String> cpubw_governor=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpubw/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, cpubw_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpubw/governor");
			sysfsFreqsTemp1.add(cpubw_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"echo " + cpubw_governor.get(p1)
									+ " > /sys/class/devfreq/soc:qcom,cpubw/governor",
							true);
					super.onItemPicked(p1);
				}
			});

			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// GovSet receives the node directory plus the governor label shown at click
					// time, that is soc:qcom,cpubw/ followed by the selected name.
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							"/sys/class/devfreq/soc:qcom,cpubw/" + governorGPU.getSelectedLabel()));
				}
			});
			ll5.addView(governorButton);
			}

		// Card for soc:qcom,cpu-cpu-llcc-bw, built the same way as the cpubw card with its own
		// paths.
		if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText(R.string.cpu_llcc_bw);
			// Uses the cpu_llcc_bw title, as the soc:qcom,llccbw card below does, so a device with
			// both nodes shows two cards with the same heading.
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_bw);

			final List<String> freq=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/available_frequencies", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/max_freq");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/max_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_bw);

			final List<String> freq2= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/min_freq");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			final List<String> cpucpullcc_governor=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, cpucpullcc_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/governor");
			sysfsFreqsTemp1.add(cpucpullcc_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"echo " + cpucpullcc_governor.get(p1)
									+ " > /sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/governor",
							true);
					super.onItemPicked(p1);
				}
			});

			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							"/sys/class/devfreq/soc:qcom,cpu-cpu-llcc-bw/" + governorGPU.getSelectedLabel()));
				}
			});
			ll5.addView(governorButton);
		}


		// Card for soc:qcom,llccbw with the same layout. When both nodes exist, its three list
		// entries follow those of the cpu-cpu-llcc-bw card.
		if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,llccbw ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText(R.string.cpu_llcc_bw);
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_bw);

			final List<String> freq= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/available_frequencies", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,llccbw/max_freq");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,llccbw/max_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_bw);

			final List<String> freq2= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,llccbw/min_freq");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,llccbw/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			final List<String> llccbw_governor= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,llccbw/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, llccbw_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,llccbw/governor");
			sysfsFreqsTemp1.add(llccbw_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"echo " + llccbw_governor.get(p1)
									+ " > /sys/class/devfreq/soc:qcom,llccbw/governor",
							true);
					super.onItemPicked(p1);
				}
			});

			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							"/sys/class/devfreq/soc:qcom,llccbw/" + governorGPU.getSelectedLabel()));
				}
			});
			ll5.addView(governorButton);
		}


		// Card for soc:qcom,cpu-llcc-ddr-bw, whose max_freq, min_freq and governor paths are
		// recorded and written in the same order as the cards above.
		if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText(R.string.llcc_ddr_bw);
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_bw);

			final List<String> freq=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/available_frequencies", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/max_freq");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/max_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_bw);

			final List<String> freq2= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/min_freq");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			final List<String> cpullcc_governor= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, cpullcc_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/governor");
			sysfsFreqsTemp1.add(cpullcc_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"echo " + cpullcc_governor.get(p1)
									+ " > /sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/governor",
							true);
					super.onItemPicked(p1);
				}
			});

			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							"/sys/class/devfreq/soc:qcom,cpu-llcc-ddr-bw/" + governorGPU.getSelectedLabel()));
				}
			});
			ll5.addView(governorButton);
		}


		// Card for soc:qcom,gpubw, again using the devfreq max_freq, min_freq and governor files
		// plus a GovSet button.
		if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,gpubw ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText(R.string.gpubw);
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_bw);

			final List<String> freq=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/available_frequencies", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,gpubw/max_freq");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,gpubw/max_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_bw);

			final List<String> freq2= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,gpubw/min_freq");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,gpubw/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			final List<String> gpubw_governor= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,gpubw/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, gpubw_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,gpubw/governor");
			sysfsFreqsTemp1.add(gpubw_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"echo " + gpubw_governor.get(p1)
									+ " > /sys/class/devfreq/soc:qcom,gpubw/governor",
							true);
					super.onItemPicked(p1);
				}
			});

			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							"/sys/class/devfreq/soc:qcom,gpubw/" + governorGPU.getSelectedLabel()));
				}
			});
			ll5.addView(governorButton);
		}


		// Card for soc:qcom,npu-npu-llcc-bw, built like the other bandwidth cards.
		if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText(R.string.npu_llcc_bw);
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_bw);

			final List<String> freq=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/available_frequencies", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/max_freq");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/max_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_bw);

			final List<String> freq2= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/min_freq");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			final List<String> npunpullcc_governor= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, npunpullcc_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/governor");
			sysfsFreqsTemp1.add(npunpullcc_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"echo " + npunpullcc_governor.get(p1)
									+ " > /sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/governor",
							true);
					super.onItemPicked(p1);
				}
			});

			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							"/sys/class/devfreq/soc:qcom,npu-npu-llcc-bw/" + governorGPU.getSelectedLabel()));
				}
			});
			ll5.addView(governorButton);
		}


		// Card for soc:qcom,npudsp-npu-ddr-bw, the last devfreq bandwidth card before the gpusysfs
		// check.
		if (ShellUtil.run("if [ -e /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText(R.string.npu_ddr_bw);
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_bw);

			final List<String> freq=TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/available_frequencies", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/max_freq");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/max_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_bw);

			final List<String> freq2= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/available_frequencies", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/min_freq");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run("echo " + freq2.get(p1)
							+ " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/min_freq", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			final List<String> npunpudspddr_governor= TokenParser.splitBracketed(
					ShellUtil.run("cat /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/available_governors", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, npunpudspddr_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/governor");
			sysfsFreqsTemp1.add(npunpudspddr_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"echo " + npunpudspddr_governor.get(p1)
									+ " > /sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/governor",
							true);
					super.onItemPicked(p1);
				}
			});

			Button governorButton = new Button(con);
			governorButton.setText(R.string.set_governors_args);
			governorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					con.startActivity(new Intent(con, GovSet.class).putExtra("path",
							"/sys/class/devfreq/soc:qcom,npudsp-npu-ddr-bw/" + governorGPU.getSelectedLabel()));
				}
			});
			ll5.addView(governorButton);
		}


		// This node's tables are parsed with splitUnbracketed rather than splitBracketed. Its
		// card has no governor-args button.
		if (ShellUtil.run("if [ -e /sys/devices/platform/gpusysfs ]\nthen\necho true\nelse\necho false\nfi", true)
				.equals("true")) {
			// Reuses the literal GPU heading of the kgsl card, so a device with both nodes shows
			// two GPU cards.
			FrameLayout frameLayout = StandardCard.cardView(con);
			l.addView(frameLayout);
			LinearLayout ll = StandardCard.layout(con);
			frameLayout.addView(ll);
			TextView gpu_tx = new TextView(con);
			ll.addView(gpu_tx);
			gpu_tx.setText("GPU");
			gpu_tx.setTextSize(25);

			LinearLayout ll3 = new LinearLayout(con);
			ll.addView(ll3);
			TextView tx2 = new TextView(con);
			ll3.addView(tx2);
			tx2.setText(R.string.max_freq);

			// Options come from gpu_freq_table and serve both pickers. Picks are written to
			// gpu_max_clock and gpu_min_clock, not to a devfreq file.
			final List<String> freq=TokenParser.splitUnbracketed(
					ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_freq_table", true)
			);
			SelectionButton maxfreqGPU = new SelectionButton(con, freq);
			ll3.addView(maxfreqGPU);
			sysfsButtonsTemp1.add(maxfreqGPU);
			sysfsPathsTemp1.add("/sys/devices/platform/gpusysfs/gpu_max_clock");
			sysfsFreqsTemp1.add(freq);

			maxfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					// Like the CPU pickers, each gpusysfs write sets 644 on the target file before
					// echoing into it.
					ShellUtil.run(
							"chmod 644 /sys/devices/platform/gpusysfs/gpu_max_clock\n"
							+"echo " + freq.get(p1)
							+ " > /sys/devices/platform/gpusysfs/gpu_max_clock", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll2 = new LinearLayout(con);
			ll.addView(ll2);
			TextView mx = new TextView(con);
			ll2.addView(mx);
			mx.setText(R.string.min_freq);

			final List<String> freq2= TokenParser.splitUnbracketed(
					ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_freq_table", true)
			);

			SelectionButton minfreqGPU = new SelectionButton(con, freq2);
			ll2.addView(minfreqGPU);
			sysfsButtonsTemp1.add(minfreqGPU);
			sysfsPathsTemp1.add("/sys/devices/platform/gpusysfs/gpu_min_clock");
			sysfsFreqsTemp1.add(freq2);

			minfreqGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"chmod 644 /sys/devices/platform/gpusysfs/gpu_min_clock\n"
									+"echo " +  freq2.get(p1)
									+ " > /sys/devices/platform/gpusysfs/gpu_min_clock", true);
					super.onItemPicked(p1);
				}
			});

			LinearLayout ll5 = new LinearLayout(con);
			ll.addView(ll5);

			TextView tx4 = new TextView(con);
			ll5.addView(tx4);
			tx4.setText(R.string.governor);

			// Governor choices come from gpu_available_governor, and a pick is written to
			// gpu_governor.
			final List<String> gpuGSFS_governor= TokenParser.splitUnbracketed(
					ShellUtil.run("cat /sys/devices/platform/gpusysfs/gpu_available_governor", true)
			);

			SelectionButton governorGPU = new SelectionButton(con, gpuGSFS_governor);
			ll5.addView(governorGPU);
			sysfsButtonsTemp1.add(governorGPU);
			sysfsPathsTemp1.add("/sys/devices/platform/gpusysfs/gpu_governor");
			sysfsFreqsTemp1.add(gpuGSFS_governor);

			governorGPU.setOnItemClickListener(new SelectionButton.ItemPicker() {
				@Override
				public void onItemPicked(int p1) {
					ShellUtil.run(
							"chmod 644 /sys/devices/platform/gpusysfs/gpu_governor\n"
							+"echo " + gpuGSFS_governor.get(p1)
									+ " > /sys/devices/platform/gpusysfs/gpu_governor",
							true);
					super.onItemPicked(p1);
				}
			});
		}

		// The updater receives the same button, switch and list objects built above. The per-CPU
		// lists must stay index-aligned with CPU numbers, and the three sysfs lists with each
		// other.
		CpuInfoUpdater updater = new CpuInfoUpdater(maxFreqButtons, minFreqButtons, governorButtons,cpuSwitches, con, cpucount,
				cpuFrequencies, cpuGovernors,
				sysfsPathsTemp1,sysfsButtonsTemp1,sysfsFreqsTemp1);
		// Started before the layout is returned, so it runs while the caller has not yet attached
		// these views.
		updater.start();
		return l;
	}

	// Bitmask with one bit set for each CPU whose shown online switch is off
	static int offlinedCpuMask() {
		// Adds 2 to the power i for each CPU whose switch is visible and off. For example, four
		// CPUs with visible switches where CPU 1 and CPU 3 are off give 2 + 8 = 10; CPU 0 switched
		// off but hidden adds nothing.
		int sum = 0;
		for (int i = 0; i < cpucount; i++) {
			// Reads cpucount and cpuSwitches from the static fields, so it must run only after
			// createView has set them. The switch listeners call it after their online write.
			if (cpuSwitches.get(i).getVisibility() == View.VISIBLE && !cpuSwitches.get(i).isChecked()) {
				// Math.pow returns a double, and the compound assignment converts the sum back to
				// int; this stays exact while i is at most 30.
				sum += Math.pow(2, i);
			}
		}
		// Zero means every visible switch is on.
		return sum;
	}

	/**
	 * Set from the msm_thermal core_control enabled file on each createView call, and read by the
	 * switch listeners when they run.
	 */
	static boolean coreControlEnabled;
	/**
	 * Number of CPU cards built. offlinedCpuMask loops up to it and expects cpuSwitches to hold at
	 * least that many entries.
	 */
	static int cpucount;
	/**
	 * One Switch per CPU in CPU order, hidden ones included.
	 */
	static ArrayList<Switch> cpuSwitches;
	/**
	 * Base of every per-CPU path and of the per-CPU GovSet path extra. The listeners concatenate
	 * it at click time, so a new value also redirects listeners already built.
	 */
	public static String cpuSysPath = "/sys/devices/system/cpu";

}
