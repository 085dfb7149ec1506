#!/bin/sh
# Generator, run once by hand (needs the sqlite3 command): writes the project files in their plainest
# working form, with the schema of app.project.ProjectDb (version 114) plus the NWASH tables that the
# water-quality and sanitary-inspection screens use:
#   src/main/assets/TubeWells.swm2           the tube-well template (WQ_Type 2, layer "Tube Well", no points)
#   stubs/nwash-server/data/projects/*.swm2  one water-quality project per row of projects.tsv
#                                            (WQ_Type 0, layer "Taps" with two sampling points)
# usage (from the repository root): sh stubs/nwash-server/make-projects.sh
set -eu
cd "$(dirname "$0")/../.."

schema() {
cat <<'SQL'
PRAGMA page_size=1024;
CREATE TABLE project_info(attr TEXT UNIQUE,value TEXT);
CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT,data_type TEXT,field_choices TEXT,required_field INTEGER,field_length INTEGER);
CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,group_name TEXT,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER,png_symbol BLOB,z_index INTEGER);
CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT);
CREATE TABLE attribute_values(item_id TEXT,field_id TEXT,data_type TEXT,value TEXT);
CREATE TABLE features(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,name TEXT,remarks TEXT);
CREATE TABLE points(uuid TEXT UNIQUE NOT NULL,fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER,elv  NUMBER,ortho_ht  NUMBER,time NUMBER,start_time NUMBER,instrument_ht NUMBER,fix_quality NUMBER,speed NUMBER,snap_id TEXT,additional_data TEXT);
CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT);
CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,gpkg_layers TEXT,cache NUMBER);
CREATE TABLE layer_style(layer_id TEXT,table_name TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT);
CREATE TABLE tracks(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,color TEXT,description TEXT);
INSERT INTO project_info VALUES('__chInterval__','50');
CREATE TABLE WaterQualitySample(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT UNIQUE NOT NULL,point_id TEXT,point_type TEXT,sample_code TEXT,sampling_time INTEGER,testing_time INTEGER DEFAULT 0,latitude REAL,longitude REAL,elevation REAL,lab_test INTEGER,photo1 BLOB,photo2 BLOB,photo3 BLOB,photo4 BLOB,desc_photo1 TEXT,desc_photo2 TEXT,desc_photo3 TEXT,desc_photo4 TEXT,lab_uuid TEXT,is_new INTEGER DEFAULT 1);
CREATE TABLE WaterQualityValues(id INTEGER PRIMARY KEY AUTOINCREMENT,sample_uuid TEXT,parameter_id INTEGER,value TEXT,lab_test INTEGER);
CREATE TABLE WaterQualityTemplate(id INTEGER PRIMARY KEY,category TEXT,parameter_name TEXT,unit TEXT,"range" TEXT,data_type TEXT);
CREATE TABLE SanitaryInspection(id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT UNIQUE NOT NULL,point_id TEXT,point_type TEXT,latitude REAL,longitude REAL,elevation REAL,time INTEGER,is_new INTEGER DEFAULT 1);
CREATE TABLE SanitaryInspectionValues(id INTEGER PRIMARY KEY AUTOINCREMENT,sample_uuid TEXT,question_id INTEGER,value TEXT);
CREATE TABLE SanitaryInspectionTemplate(id INTEGER PRIMARY KEY,question TEXT,layer TEXT,attribute TEXT,options TEXT);
INSERT INTO WaterQualityTemplate VALUES
 (1,'Physical','Turbidity','NTU','5','NUMERIC'),
 (2,'Physical','pH','-','6.5-8.5','NUMERIC'),
 (3,'Physical','Colour','TCU','5','NUMERIC'),
 (4,'Chemical','Iron','mg/l','0.3','NUMERIC'),
 (5,'Chemical','Arsenic','mg/l','0.05','NUMERIC'),
 (6,'Chemical','Residual Chlorine','mg/l','0.1-0.2','NUMERIC'),
 (7,'Microbiological','E. coli','CFU/100ml','0','NUMBER'),
 (8,'Microbiological','Total Coliform','CFU/100ml','0','NUMBER');
SQL
}

# layer LAYER_UUID NAME: a point layer with the fields Name (text) and Point Type (options)
layer() {
cat <<SQL
INSERT INTO feature_layers VALUES('$1','$2','NWASH','POINT','CIRCLE',-16776961,-16776961,2,'$1-name',1,0,NULL,1);
INSERT INTO attribute_fields VALUES('$1-name','$1','Name','TEXT','');
INSERT INTO attribute_fields VALUES('$1-type','$1','Point Type','OPTIONS','$3');
SQL
}

# point LAYER_UUID FEATURE_UUID NAME TYPE LAT LON ELV
point() {
cat <<SQL
INSERT INTO features VALUES('$2','$1','$3','');
INSERT INTO points VALUES('$2-p0','$2',0,$5,$6,$7,$7,1700000000000,1700000000000,0,1,0,'','');
INSERT INTO attribute_values VALUES('$2','$1-name','TEXT','$3');
INSERT INTO attribute_values VALUES('$2','$1-type','OPTIONS','$4');
SQL
}

finish() {
  printf 'PRAGMA user_version=114;\nVACUUM;\n'
}

make() { # make FILE < sql
  rm -f "$1"; sqlite3 "$1"
}

{
  schema
  layer 'tw-layer' 'Tube Well' 'Shallow,Deep'
  cat <<'SQL'
INSERT INTO project_info VALUES('WQ_Type','2');
INSERT INTO project_info VALUES('ProjectName','Tube Wells');
INSERT INTO SanitaryInspectionTemplate VALUES
 (1,'Is there a latrine within 10 m of the tube well?','Tube Well','','छान्नुहोस्||Yes||No'),
 (2,'Is the platform cracked or damaged?','Tube Well','','छान्नुहोस्||Yes||No'),
 (3,'Does water collect around the platform?','Tube Well','','छान्नुहोस्||Yes||No'),
 (4,'Is the casing sealed down to the deep aquifer?','Tube Well','[{"Point Type":["Deep"]}]','छान्नुहोस्||Yes||No'),
 (5,'Is the shallow well less than 15 m from a pond or drain?','Tube Well','[{"Point Type":["Shallow"]}]','छान्नुहोस्||Yes||No');
SQL
  finish
} | make src/main/assets/TubeWells.swm2

i=0
while IFS="$(printf '\t')" read -r mun code name; do
  i=$((i + 1))
  {
    schema
    layer 'taps-layer' 'Taps' 'Public Tap,Private Tap'
    point 'taps-layer' "$code-tap-1" 'Tap 1' 'Public Tap' "27.70$i" "85.31$i" 1300
    point 'taps-layer' "$code-tap-2" 'Tap 2' 'Private Tap' "27.71$i" "85.32$i" 1310
    cat <<SQL
INSERT INTO project_info VALUES('WQ_Type','0');
INSERT INTO project_info VALUES('ProjectName','$name');
INSERT INTO project_info VALUES('Municipality Code','$mun');
INSERT INTO project_attributes VALUES('Project Code','$code','TEXT','',0,0);
INSERT INTO SanitaryInspectionTemplate VALUES
 (1,'Is the tap stand leaking?','Taps','','छान्नुहोस्||Yes||No'),
 (2,'Is there a drain around the tap?','Taps','','छान्नुहोस्||Yes||No'),
 (3,'Is the private connection metered?','Taps','[{"Point Type":["Private Tap"]}]','छान्नुहोस्||Yes||No');
SQL
    finish
  } | make "stubs/nwash-server/data/projects/$code.swm2"
done < stubs/nwash-server/data/projects.tsv
