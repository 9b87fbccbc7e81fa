/*
 * Edits a form whose values persist across visits through SPUtils preferences, with one string key
 * per text field. initView looks up every view and refills each text field from its stored key
 * when that value is non-empty. It also writes today's date into mEt_jcsj and restores the radio
 * choice from the int key gzsj. The radio group saves its choice as soon as it changes, while text
 * fields are written only when the OK view is clicked, which then calls connectBT. The back view
 * closes the screen without writing any text.
 */
package com.raldebex.xuning;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.blankj.utilcode.util.SPUtils;

import java.util.Calendar;

/**
 * Acts as its own click listener; onClick tells the back and OK views apart by view id.
 */
public class PrintEditActivity extends Activity implements View.OnClickListener {

    /**
     * Header fields stored under the keys kehu, zzpz and jcdk. For every stored text field here,
     * the key is the part of the field name after mEt_.
     */
    private EditText mEt_kehu;
    private EditText mEt_zzpz;
    private EditText mEt_jcdk;
    /**
     * Single-choice group whose five buttons map to the stored int gzsj: bg is 1, yzhm 2, sz 3, kh
     * 4 and jg 5.
     */
    private RadioGroup mRg;
    private RadioButton mRb_bg;
    private RadioButton mRb_kh;
    private RadioButton mRb_yzhm;
    private RadioButton mRb_sz;
    private RadioButton mRb_jg;

    /**
     * Shows today's date. It is set on each open and is neither restored from nor saved to
     * preferences, so edits to it are not kept.
     */
    private EditText mEt_jcsj;
    /**
     * Single-value fields from trwd through ec, each restored in initView and saved in onClick
     * under its own key.
     */
    private EditText mEt_trwd;
    private EditText mEt_trsd;
    private EditText mEt_trsjd;
    private EditText mEt_trn;
    private EditText mEt_trp;
    private EditText mEt_trk;
    private EditText mEt_trec;
    private EditText mEt_wdgl;
    private EditText mEt_trsf;
    private EditText mEt_sjd;
    private EditText mEt_ec;
    /**
     * From here on the fields come in pairs: a value field and a matching _num field, stored under
     * separate keys.
     */
    private EditText mEt_yjf;
    private EditText mEt_yjf_num;
    private EditText mEt_wsw;
    private EditText mEt_wsw_num;
    private EditText mEt_swyjf;
    private EditText mEt_swyjf_num;
    private EditText mEt_fhf;
    private EditText mEt_fhf_num;
    private EditText mEt_trtlj;
    private EditText mEt_trtlj_num;
    private EditText mEt_zwlys;
    private EditText mEt_zwlys_num;
    private EditText mEt_sjj;
    private EditText mEt_sjj_num;
    private EditText mEt_scj;
    private EditText mEt_scj_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView runs, because findViewById only finds views
        // in the inflated layout and would otherwise return null, failing at the first
        // setOnClickListener.
        setContentView(R.layout.activity_print_edit);
        //初始化控件
        initView();
    }

    /**
     * Binds every view first, since each later step writes into these fields, and then restores
     * saved state.
     */
    private void initView() {
        // Both clicks go to onClick, which separates them by view id.
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        mEt_kehu = findViewById(R.id.et_kehu);
        mEt_zzpz = findViewById(R.id.et_zzpz);
        mEt_jcdk = findViewById(R.id.et_jcdk);

        mRg = findViewById(R.id.rg);
        mRb_bg = findViewById(R.id.rb_bg);
        mRb_kh = findViewById(R.id.rb_kh);
        mRb_yzhm = findViewById(R.id.rb_yzhm);
        mRb_sz = findViewById(R.id.rb_sz);
        mRb_jg = findViewById(R.id.rb_jg);

        mEt_jcsj = findViewById(R.id.et_jcsj);
        mEt_trwd = findViewById(R.id.et_trwd);
        mEt_trsd = findViewById(R.id.et_trsd);
        mEt_trsjd = findViewById(R.id.et_trsjd);
        mEt_trn = findViewById(R.id.et_trn);
        mEt_trp = findViewById(R.id.et_trp);
        mEt_trk = findViewById(R.id.et_trk);
        mEt_trec = findViewById(R.id.et_trec);
        mEt_wdgl = findViewById(R.id.et_wdgl);
        mEt_trsf = findViewById(R.id.et_trsf);
        mEt_sjd = findViewById(R.id.et_sjd);
        mEt_ec = findViewById(R.id.et_ec);
        mEt_yjf = findViewById(R.id.et_yjf);
        mEt_yjf_num = findViewById(R.id.et_yjf_num);
        mEt_wsw = findViewById(R.id.et_wsw);
        mEt_wsw_num = findViewById(R.id.et_wsw_num);
        mEt_swyjf = findViewById(R.id.et_swyjf);
        mEt_swyjf_num = findViewById(R.id.et_swyjf_num);
        mEt_fhf = findViewById(R.id.et_fhf);
        mEt_fhf_num = findViewById(R.id.et_fhf_num);
        mEt_trtlj = findViewById(R.id.et_trtlj);
        mEt_trtlj_num = findViewById(R.id.et_trtlj_num);
        mEt_zwlys = findViewById(R.id.et_zwlys);
        mEt_zwlys_num = findViewById(R.id.et_zwlys_num);
        mEt_sjj = findViewById(R.id.et_sjj);
        mEt_sjj_num = findViewById(R.id.et_sjj_num);
        mEt_scj = findViewById(R.id.et_scj);
        mEt_scj_num = findViewById(R.id.et_scj_num);

        // TextUtils.isEmpty treats null and an empty string alike, so a key with nothing stored
        // leaves the field with whatever text the layout gives it.
        String kehu = SPUtils.getInstance().getString("kehu");
        if (!TextUtils.isEmpty(kehu)) {
            mEt_kehu.setText(kehu);
        }
        String zzpz = SPUtils.getInstance().getString("zzpz");
        if (!TextUtils.isEmpty(zzpz)) {
            mEt_zzpz.setText(zzpz);
        }
        String jcdk = SPUtils.getInstance().getString("jcdk");
        if (!TextUtils.isEmpty(jcdk)) {
            mEt_jcdk.setText(jcdk);
        }

        //当天日期，格式为 X年X月X日
        Calendar calendar = Calendar.getInstance();
        String year = calendar.get(Calendar.YEAR) + "年";
        // Calendar.MONTH counts from 0, hence the +1: for the third month get returns 2 and the
        // text reads 3月. Numbers are not zero-padded, so the fifth day shows as 5日.
        String month = (calendar.get(Calendar.MONTH) + 1) + "月";
        String day = calendar.get(Calendar.DAY_OF_MONTH) + "日";
        String jcsj = year + month + day;
        mEt_jcsj.setText(jcsj);

        // Clearing first drops any button the layout marks as checked, so only the stored value
        // decides the selection.
        mRg.clearCheck();
        int gzsj = SPUtils.getInstance().getInt("gzsj");
        // A value outside 1 to 5 matches no case and leaves the group with nothing checked.
        switch (gzsj) {
            case 1:
                mRg.check(mRb_bg.getId());
                break;
            case 2:
                mRg.check(mRb_yzhm.getId());
                break;
            case 3:
                mRg.check(mRb_sz.getId());
                break;
            case 4:
                mRg.check(mRb_kh.getId());
                break;
            case 5:
                mRg.check(mRb_jg.getId());
                break;
        }
        // The listener is attached only after the restore above, so the check() call there does
        // not write gzsj back. From here on each change is saved at once rather than on OK, so
        // leaving with back keeps a new radio choice but discards unsaved text.
        mRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // These branches run in a different order from the switch above, but each button
                // gets the same number in both. The two mappings must be changed together, or a
                // restored choice will land on a different button.
                if (checkedId == mRb_bg.getId()) {
                    SPUtils.getInstance().put("gzsj", 1);
                } else if (checkedId == mRb_jg.getId()) {
                    SPUtils.getInstance().put("gzsj", 5);
                } else if (checkedId == mRb_kh.getId()) {
                    SPUtils.getInstance().put("gzsj", 4);
                } else if (checkedId == mRb_sz.getId()) {
                    SPUtils.getInstance().put("gzsj", 3);
                } else if (checkedId == mRb_yzhm.getId()) {
                    SPUtils.getInstance().put("gzsj", 2);
                }
            }
        });

        // The remaining fields follow the same pattern: a field is restored only when a non-empty
        // value is stored under its key.
        String trwd = SPUtils.getInstance().getString("trwd");
        if (!TextUtils.isEmpty(trwd)) {
            mEt_trwd.setText(trwd);
        }
        String trsd = SPUtils.getInstance().getString("trsd");
        if (!TextUtils.isEmpty(trsd)) {
            mEt_trsd.setText(trsd);
        }
        String trsjd = SPUtils.getInstance().getString("trsjd");
        if (!TextUtils.isEmpty(trsjd)) {
            mEt_trsjd.setText(trsjd);
        }
        String trn = SPUtils.getInstance().getString("trn");
        if (!TextUtils.isEmpty(trn)) {
            mEt_trn.setText(trn);
        }
        String trp = SPUtils.getInstance().getString("trp");
        if (!TextUtils.isEmpty(trp)) {
            mEt_trp.setText(trp);
        }
        String trk = SPUtils.getInstance().getString("trk");
        if (!TextUtils.isEmpty(trk)) {
            mEt_trk.setText(trk);
        }
        String trec = SPUtils.getInstance().getString("trec");
        if (!TextUtils.isEmpty(trec)) {
            mEt_trec.setText(trec);
        }
        String wdgl = SPUtils.getInstance().getString("wdgl");
        if (!TextUtils.isEmpty(wdgl)) {
            mEt_wdgl.setText(wdgl);
        }
        String trsf = SPUtils.getInstance().getString("trsf");
        if (!TextUtils.isEmpty(trsf)) {
            mEt_trsf.setText(trsf);
        }
        String sjd = SPUtils.getInstance().getString("sjd");
        if (!TextUtils.isEmpty(sjd)) {
            mEt_sjd.setText(sjd);
        }
        String ec = SPUtils.getInstance().getString("ec");
        if (!TextUtils.isEmpty(ec)) {
            mEt_ec.setText(ec);
        }
        String yjf = SPUtils.getInstance().getString("yjf");
        if (!TextUtils.isEmpty(yjf)) {
            mEt_yjf.setText(yjf);
        }
        // The _num partner is restored on its own, so it can show a value even when its paired
        // field has none.
        String yjf_num = SPUtils.getInstance().getString("yjf_num");
        if (!TextUtils.isEmpty(yjf_num)) {
            mEt_yjf_num.setText(yjf_num);
        }
        String wsw = SPUtils.getInstance().getString("wsw");
        if (!TextUtils.isEmpty(wsw)) {
            mEt_wsw.setText(wsw);
        }
        String wsw_num = SPUtils.getInstance().getString("wsw_num");
        if (!TextUtils.isEmpty(wsw_num)) {
            mEt_wsw_num.setText(wsw_num);
        }
        String swyjf = SPUtils.getInstance().getString("swyjf");
        if (!TextUtils.isEmpty(swyjf)) {
            mEt_swyjf.setText(swyjf);
        }
        String swyjf_num = SPUtils.getInstance().getString("swyjf_num");
        if (!TextUtils.isEmpty(swyjf_num)) {
            mEt_swyjf_num.setText(swyjf_num);
        }

        String fhf = SPUtils.getInstance().getString("fhf");
        if (!TextUtils.isEmpty(fhf)) {
            mEt_fhf.setText(fhf);
        }
        String fhf_num = SPUtils.getInstance().getString("fhf_num");
        if (!TextUtils.isEmpty(fhf_num)) {
            mEt_fhf_num.setText(fhf_num);
        }
        String trtlj = SPUtils.getInstance().getString("trtlj");
        if (!TextUtils.isEmpty(trtlj)) {
            mEt_trtlj.setText(trtlj);
        }
        String trtlj_num = SPUtils.getInstance().getString("trtlj_num");
        if (!TextUtils.isEmpty(trtlj_num)) {
            mEt_trtlj_num.setText(trtlj_num);
        }
        String zwlys = SPUtils.getInstance().getString("zwlys");
        if (!TextUtils.isEmpty(zwlys)) {
            mEt_zwlys.setText(zwlys);
        }
        String zwlys_num = SPUtils.getInstance().getString("zwlys_num");
        if (!TextUtils.isEmpty(zwlys_num)) {
            mEt_zwlys_num.setText(zwlys_num);
        }

        String sjj = SPUtils.getInstance().getString("sjj");
        if (!TextUtils.isEmpty(sjj)) {
            mEt_sjj.setText(sjj);
        }
        String sjj_num = SPUtils.getInstance().getString("sjj_num");
        if (!TextUtils.isEmpty(sjj_num)) {
            mEt_sjj_num.setText(sjj_num);
        }
        String scj = SPUtils.getInstance().getString("scj");
        if (!TextUtils.isEmpty(scj)) {
            mEt_scj.setText(scj);
        }
        String scj_num = SPUtils.getInstance().getString("scj_num");
        if (!TextUtils.isEmpty(scj_num)) {
            mEt_scj_num.setText(scj_num);
        }

    }


    @Override
    public void onClick(View v) {
        // Any view id other than the two below falls through both branches and does nothing.
        int id = v.getId();
        if (id == R.id.iv_back) {
            // Closes without reading any field, so text typed since the last OK is lost, while the
            // radio choice has already been saved by its listener.
            finish();
        } else if (id == R.id.tv_ok) {
            // Each value is trimmed before the check: "  abc " is stored as "abc", and a field of
            // only spaces trims to empty and is skipped. A skipped field does not remove its key,
            // so clearing a field and pressing OK leaves the earlier value stored, and it
            // reappears on the next open.
            String kehu = mEt_kehu.getText().toString().trim();
            if (!TextUtils.isEmpty(kehu)) {
                SPUtils.getInstance().put("kehu", kehu);
            }

            String zzpz = mEt_zzpz.getText().toString().trim();
            if (!TextUtils.isEmpty(zzpz)) {
                SPUtils.getInstance().put("zzpz", zzpz);
            }

            String jcdk = mEt_jcdk.getText().toString().trim();
            if (!TextUtils.isEmpty(jcdk)) {
                SPUtils.getInstance().put("jcdk", jcdk);
            }

            // The same trim, check and store step repeats for each restorable text field; mEt_jcsj
            // is not among them.
            String trwd = mEt_trwd.getText().toString().trim();
            if (!TextUtils.isEmpty(trwd)) {
                SPUtils.getInstance().put("trwd", trwd);
            }
            String trsd = mEt_trsd.getText().toString().trim();
            if (!TextUtils.isEmpty(trsd)) {
                SPUtils.getInstance().put("trsd", trsd);
            }
            String trsjd = mEt_trsjd.getText().toString().trim();
            if (!TextUtils.isEmpty(trsjd)) {
                SPUtils.getInstance().put("trsjd", trsjd);
            }
            String trn = mEt_trn.getText().toString().trim();
            if (!TextUtils.isEmpty(trn)) {
                SPUtils.getInstance().put("trn", trn);
            }
            String trp = mEt_trp.getText().toString().trim();
            if (!TextUtils.isEmpty(trp)) {
                SPUtils.getInstance().put("trp", trp);
            }
            String trk = mEt_trk.getText().toString().trim();
            if (!TextUtils.isEmpty(trk)) {
                SPUtils.getInstance().put("trk", trk);
            }
            String trec = mEt_trec.getText().toString().trim();
            if (!TextUtils.isEmpty(trec)) {
                SPUtils.getInstance().put("trec", trec);
            }
            String wdgl = mEt_wdgl.getText().toString().trim();
            if (!TextUtils.isEmpty(wdgl)) {
                SPUtils.getInstance().put("wdgl", wdgl);
            }
            String trsf = mEt_trsf.getText().toString().trim();
            if (!TextUtils.isEmpty(trsf)) {
                SPUtils.getInstance().put("trsf", trsf);
            }
            String sjd = mEt_sjd.getText().toString().trim();
            if (!TextUtils.isEmpty(sjd)) {
                SPUtils.getInstance().put("sjd", sjd);
            }
            String ec = mEt_ec.getText().toString().trim();
            if (!TextUtils.isEmpty(ec)) {
                SPUtils.getInstance().put("ec", ec);
            }
            // Value and _num fields are saved independently, so one of a pair can be updated while
            // the other keeps its stored value.
            String yjf = mEt_yjf.getText().toString().trim();
            if (!TextUtils.isEmpty(yjf)) {
                SPUtils.getInstance().put("yjf", yjf);
            }
            String yjf_num = mEt_yjf_num.getText().toString().trim();
            if (!TextUtils.isEmpty(yjf_num)) {
                SPUtils.getInstance().put("yjf_num", yjf_num);
            }
            String wsw = mEt_wsw.getText().toString().trim();
            if (!TextUtils.isEmpty(wsw)) {
                SPUtils.getInstance().put("wsw", wsw);
            }
            String wsw_num = mEt_wsw_num.getText().toString().trim();
            if (!TextUtils.isEmpty(wsw_num)) {
                SPUtils.getInstance().put("wsw_num", wsw_num);
            }
            String swyjf = mEt_swyjf.getText().toString().trim();
            if (!TextUtils.isEmpty(swyjf)) {
                SPUtils.getInstance().put("swyjf", swyjf);
            }
            String swyjf_num = mEt_swyjf_num.getText().toString().trim();
            if (!TextUtils.isEmpty(swyjf_num)) {
                SPUtils.getInstance().put("swyjf_num", swyjf_num);
            }

            String fhf = mEt_fhf.getText().toString().trim();
            if (!TextUtils.isEmpty(fhf)) {
                SPUtils.getInstance().put("fhf", fhf);
            }
            String fhf_num = mEt_fhf_num.getText().toString().trim();
            if (!TextUtils.isEmpty(fhf_num)) {
                SPUtils.getInstance().put("fhf_num", fhf_num);
            }
            String trtlj = mEt_trtlj.getText().toString().trim();
            if (!TextUtils.isEmpty(trtlj)) {
                SPUtils.getInstance().put("trtlj", trtlj);
            }
            String trtlj_num = mEt_trtlj_num.getText().toString().trim();
            if (!TextUtils.isEmpty(trtlj_num)) {
                SPUtils.getInstance().put("trtlj_num", trtlj_num);
            }
            String zwlys = mEt_zwlys.getText().toString().trim();
            if (!TextUtils.isEmpty(zwlys)) {
                SPUtils.getInstance().put("zwlys", zwlys);
            }
            String zwlys_num = mEt_zwlys_num.getText().toString().trim();
            if (!TextUtils.isEmpty(zwlys_num)) {
                SPUtils.getInstance().put("zwlys_num", zwlys_num);
            }

            String sjj = mEt_sjj.getText().toString().trim();
            if (!TextUtils.isEmpty(sjj)) {
                SPUtils.getInstance().put("sjj", sjj);
            }
            String sjj_num = mEt_sjj_num.getText().toString().trim();
            if (!TextUtils.isEmpty(sjj_num)) {
                SPUtils.getInstance().put("sjj_num", sjj_num);
            }

            String scj = mEt_scj.getText().toString().trim();
            if (!TextUtils.isEmpty(scj)) {
                SPUtils.getInstance().put("scj", scj);
            }

            String scj_num = mEt_scj_num.getText().toString().trim();
            if (!TextUtils.isEmpty(scj_num)) {
                SPUtils.getInstance().put("scj_num", scj_num);
            }

            // Reached on every OK click after all the writes above, whether or not any field was
            // stored.
            connectBT();
        }
    }

    /**
     * Called only from the OK branch of onClick, after the form values have been written to
     * preferences.
     */
    private void connectBT() {

    }
}
