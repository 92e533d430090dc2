/*
 * Keeps one cached fragment per id: 0 for the file list, 1 for folders and 2 for search. The view
 * type is used only when an instance is first built. Later calls return the cached fragment
 * whatever vType they pass, until clearCache drops all three. getFragment records the id as the
 * current type even for an unknown id, which returns null.
 */
package com.valrevio.dimension.handset.fragment;

public class FragmentFactory {

    public static BaseFragment fileListFragment;
    public static BaseFragment folderFragment;
    private static int currentType;


    public static BaseFragment searchFragment;

    public static void clearCache() {

        fileListFragment = null;
        searchFragment = null;
        folderFragment = null;
    }

    public static int getCurrentType() {

        return currentType;
    }

    public static BaseFragment getFragment(int id, int vType) {


        currentType = id;
        switch (id) {
            case 0: {
                if (fileListFragment == null) {
                    fileListFragment = new FileListFragment(vType);
                }

                return fileListFragment;
            }


            case 1: {
                if (folderFragment == null) {
                    folderFragment = new FolderFragment(vType);
                }
                return folderFragment;
            }


            case 2: {
                if (searchFragment == null) {
                    searchFragment = new SearchFragment(vType);
                }
                return searchFragment;
            }
        }

        return null;
    }
}
