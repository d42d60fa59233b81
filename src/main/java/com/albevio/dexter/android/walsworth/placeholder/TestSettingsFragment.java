package com.albevio.dexter.android.walsworth.placeholder;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import javax.inject.Inject;

/**
 * Lists every test setting with a check box that turns it on or off. The value is kept by the
 * preferences service under the setting's key, and TestService's notification is rebuilt to list
 * the settings now enabled.
 */
public class TestSettingsFragment extends ListFragment
{
    @Inject PreferencesService _preferencesService;
    @Inject MemoryManager _memoryManager;

    public TestSettingsFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ArrayAdapter<TestSetting>(getActivity(), 0, TestSetting.values())
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                CheckBox checkBox = (convertView instanceof CheckBox) ? (CheckBox) convertView : new CheckBox(getContext());
                final TestSetting setting = getItem(position);
                // the listener is dropped before the state is set, so a recycled row does not
                // write its old setting
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setText(setting.toString());
                checkBox.setChecked(_preferencesService.getBoolean(setting.name, false));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        setTestSetting(setting, isChecked);
                    }
                });
                return checkBox;
            }
        });
        getListView().setOnItemClickListener(new TestSettingsItemClickListener(this));
    }

    /**
     * Stores the setting and updates what depends on it at once.
     */
    void setTestSetting(TestSetting setting, boolean enabled)
    {
        DpsLog.i(DpsLogCategory.TEST, "Test setting %s set to %b", setting, enabled);
        _preferencesService.setBoolean(setting.name, enabled);
        if (setting == TestSetting.SIMULATE_LOW_MEMORY_CONDITION)
        {
            _memoryManager.simulateLowMemoryCondition(enabled);
        }
        TestService.updateTestServiceNotification();
    }
}
